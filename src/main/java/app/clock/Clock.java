package app.clock;

/** A source of the current wall-clock time. */
public interface Clock {
   long currentTimeMillis();
}

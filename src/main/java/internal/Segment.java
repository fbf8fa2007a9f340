package internal;

import kotlin.coroutines.CoroutineContext;

/** A node of a linked list of fixed-size slot arrays. */
public abstract class Segment {
    public final long id;
    public final Segment prev;

    protected Segment(long id, Segment prev, int pointers) {
        this.id = id;
        this.prev = prev;
    }

    public abstract int getSlotCount();

    public abstract void onCancellation(int index, Throwable cause, CoroutineContext context);

    public final void onSlotCleaned() {
    }
}

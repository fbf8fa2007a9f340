package app.sync;

import internal.Symbol;

public abstract class MutexKt {
    public static final Symbol noOwner = new Symbol("NO_OWNER");
    public static final Symbol alreadyLockedByOwner = new Symbol("ALREADY_LOCKED_BY_OWNER");

    /**
     * Bit 0 of omitted marks locked as omitted by the caller, and it then defaults to false.
     */
    public static Mutex createMutex$default(boolean locked, int omitted, Object unused) {
        if ((omitted & 1) != 0) {
            locked = false;
        }
        return createMutex(locked);
    }

    public static final Symbol getNoOwner() {
        return noOwner;
    }

    public static final Mutex createMutex(boolean locked) { return new DefaultMutex(locked); }
}

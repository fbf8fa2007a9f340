package internal;

import kotlin.coroutines.CoroutineContext;

/**
 * A node of a linked list of fixed-size slot arrays. A segment counts its cleaned slots and the
 * pointers that still reference it; it is removed once every slot is cleaned and no pointer is left.
 */
public abstract class Segment {
    public final long id;
    public final Segment prev;
    private int pointers;
    private int cleaned;

    protected Segment(long id, Segment prev, int pointers) {
        this.id = id;
        this.prev = prev;
        this.pointers = pointers;
    }

    public abstract int getSlotCount();

    public abstract void onCancellation(int index, Throwable cause, CoroutineContext context);

    public final synchronized void onSlotCleaned() {
        cleaned++;
    }

    public final synchronized boolean isRemoved() {
        return cleaned == getSlotCount() && pointers == 0;
    }
}

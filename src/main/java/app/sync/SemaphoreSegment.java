/*
 * Segment of waiter slots with an id and a link to the previous segment, holding a fixed-size
 * atomic array whose length, like getSlotCount, comes from SemaphoreSupport.
 */
package app.sync;

import internal.Segment;
import internal.Symbol;

import java.util.concurrent.atomic.AtomicReferenceArray;

import kotlin.coroutines.CoroutineContext;

public final class SemaphoreSegment extends Segment {
    public final AtomicReferenceArray slots = new AtomicReferenceArray(SemaphoreSupport.getSegmentSize());

    public SemaphoreSegment(long id, SemaphoreSegment prev, int pointers) {
        super(id, prev, pointers);
    }

    @Override
    public int getSlotCount() {
        return SemaphoreSupport.getSegmentSize();
    }

    @Override
    public void onCancellation(int index, Throwable cause, CoroutineContext context) {
        // A cancelled waiter's slot is overwritten with the shared cancelled marker, and only then
        // is the base Segment told through onSlotCleaned that one of its slots has been cleared.
        Symbol cancelledMarker = SemaphoreSupport.getCancelledMarker();
        getSlots().set(index, cancelledMarker);
        onSlotCleaned();
    }

    @Override
    public String toString() {
        return "SemaphoreSegment[id=" + this.id + ", hashCode=" + hashCode() + ']';
    }

    public final AtomicReferenceArray getSlots() {
        return this.slots;
    }
}

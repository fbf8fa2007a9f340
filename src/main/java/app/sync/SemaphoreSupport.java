/*
 * Holds two constants, the slot count per segment and a marker object, that the semaphore's
 * segments read through static getters.
 */
package app.sync;

import internal.Symbol;

/** Constants shared by the semaphore's segments. */
public final class SemaphoreSupport {
    private static final int SEGMENT_SIZE = 16;
    /**
     * There is a single instance, and Symbol does not override equals, so the marker can only be
     * recognised by identity.
     */
    private static final Symbol CANCELLED = new Symbol("CANCELLED");

    private SemaphoreSupport() {
    }

    public static int getSegmentSize() {
        return SEGMENT_SIZE;
    }

    public static Symbol getCancelledMarker() {
        return CANCELLED;
    }
}

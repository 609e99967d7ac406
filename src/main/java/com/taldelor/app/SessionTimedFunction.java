/*
 * Function over a NetworkMonitor.Session that forwards the stored tracker and timestamp to one of
 * five NetworkMonitor pattern checks, named since, before, at, after and until, chosen by an
 * opcode fixed at construction.
 */
package com.taldelor.app;

public final class SessionTimedFunction implements r2.l {
    public final int opcode;
    public final long timestamp;
    /**
     * Passed unchanged as the first argument of every NetworkMonitor check; this class never reads
     * it itself.
     */
    public final a3.g_2 tracker;

    /**
     * The opcode comes last, after the tracker and the timestamp.
     */
    public SessionTimedFunction(a3.g_2 tracker, long timestamp,
                                int i) {
        this.opcode = i;
        this.tracker = tracker;
        this.timestamp = timestamp;
    }

    @Override
    public final Object c(Object obj) {
        // Opcodes 0 to 3 each name one check; every other value, including negatives, calls
        // matchesPatternUntil. Each branch casts the argument to NetworkMonitor.Session, so
        // another type throws ClassCastException.
        switch (this.opcode) {
            case 0:
                return NetworkMonitor.matchesPatternSince(this.tracker,
                        this.timestamp, (NetworkMonitor.Session) obj);
            case 1:
                return NetworkMonitor.matchesPatternBefore(this.tracker,
                        this.timestamp, (NetworkMonitor.Session) obj);
            case 2:
                return NetworkMonitor.matchesPatternAt(this.tracker,
                        this.timestamp, (NetworkMonitor.Session) obj);
            case 3:
                return NetworkMonitor.matchesPatternAfter(this.tracker,
                        this.timestamp, (NetworkMonitor.Session) obj);
            default:
                return NetworkMonitor.matchesPatternUntil(this.tracker,
                        this.timestamp, (NetworkMonitor.Session) obj);
        }
    }
}

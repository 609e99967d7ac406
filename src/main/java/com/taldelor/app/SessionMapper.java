/*
 * One-argument function that checks a session or map entry against a stored timestamp. The opcode
 * chooses one DnsMonitor check or one of four NetworkMonitor checks, and each returns that check's
 * result.
 */
package com.taldelor.app;

import java.util.Map;

public final class SessionMapper implements r2.l {
    public final int opcode;
    public final long timestamp;

    /**
     * The timestamp comes first and the opcode second, the reverse of the field declaration order.
     */
    public SessionMapper(long timestamp, int i) {
        this.opcode = i;
        this.timestamp = timestamp;
    }

    @Override
    public final Object c(Object obj) {
        // Opcodes 0 and 3 expect a Map.Entry and the others a NetworkMonitor.Session; the other
        // kind throws ClassCastException. Values above 3 or below 0 all reach
        // isSessionStartedBefore.
        switch (this.opcode) {
            case 0:
                return DnsMonitor.isExpiredSession(
                        this.timestamp, (Map.Entry) obj);
            case 1:
                return NetworkMonitor.isSessionOlderThan(this.timestamp,
                        (NetworkMonitor.Session) obj);
            case 2:
                return NetworkMonitor.isSessionIdleSince(this.timestamp,
                        (NetworkMonitor.Session) obj);
            case 3:
                return NetworkMonitor.isEntryExpired(this.timestamp,
                        (Map.Entry) obj);
            default:
                return NetworkMonitor.isSessionStartedBefore(this.timestamp,
                        (NetworkMonitor.Session) obj);
        }
    }
}

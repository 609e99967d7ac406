/*
 * Function over a NetworkMonitor.Session that checks a stored name against a stored timestamp:
 * opcode 0 calls hasNameSince and any other value calls hasNameBefore.
 */
package com.taldelor.app;

public final class SessionStringFunction implements r2.l {
    public final int opcode;
    public final String name;
    public final long timestamp;

    /**
     * The opcode is the last argument, after the timestamp and the name.
     */
    public SessionStringFunction(long timestamp, String name, int i) {
        this.opcode = i;
        this.timestamp = timestamp;
        this.name = name;
    }

    @Override
    public final Object c(Object obj) {
        switch (this.opcode) {
            case 0:
                return NetworkMonitor.hasNameSince(this.timestamp, this.name,
                        (NetworkMonitor.Session) obj);
            default:
                return NetworkMonitor.hasNameBefore(this.timestamp, this.name,
                        (NetworkMonitor.Session) obj);
        }
    }
}

/*
 * Predicate whose opcode picks the test: 0 calls DnsMonitor.matchesCutoff and any other value
 * calls NetworkMonitor.matchesSessionFilter, each with the stored mapper and the tested object.
 */
package com.taldelor.app;

import java.util.function.Predicate;

public final class SessionFilter implements Predicate {
    public final int opcode;
    /**
     * Declared as r2.l, but test casts it to SessionMapper, so any other implementation throws
     * ClassCastException on the first test.
     */
    public final r2.l mapper;

    public SessionFilter(r2.l mapper, int i) {
        this.opcode = i;
        this.mapper = mapper;
    }

    @Override
    public final boolean test(Object obj) {
        switch (this.opcode) {
            case 0:
                return DnsMonitor.matchesCutoff(
                        (SessionMapper) mapper, obj);
            default:
                return NetworkMonitor.matchesSessionFilter((SessionMapper) mapper, obj);
        }
    }
}

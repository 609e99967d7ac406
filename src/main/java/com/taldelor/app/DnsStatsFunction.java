/*
 * Holds a domain, start time and timeout, and on each invocation hands them with the given String
 * and DnsMonitor.SessionStats to DnsMonitor.updateXhttpSession, returning its result.
 */
package com.taldelor.app;

import r2.p_2;

public final class DnsStatsFunction implements p_2 {
    public final String domain;
    public final long timeout;
    public final long startTime;

    public DnsStatsFunction(String domain, long startTime,
                      long timeout) {
        this.domain = domain;
        this.startTime = startTime;
        this.timeout = timeout;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        return DnsMonitor.updateXhttpSession(
                domain, startTime, timeout,
                (String) obj, (DnsMonitor.SessionStats) obj2);
    }
}

/*
 * Captures one DNS query's host, domain, client address, port, protocol, start time and timeout.
 * Each invocation with a key String and a DnsMonitor.SessionStats replays all of them into
 * DnsMonitor.updateRouteSession and returns that call's result.
 */
package com.taldelor.app;

import r2.p_2;

public final class DnsQueryFunction implements p_2 {
    public final String domain;
    public final String protocol;
    public final String host;
    public final Integer port;
    public final long timeout;
    public final long startTime;
    public final String clientAddress;

    public DnsQueryFunction(String host, String domain,
                      String clientAddress, Integer port,
                      String protocol, long startTime, long timeout) {
        this.host = host;
        this.domain = domain;
        this.clientAddress = clientAddress;
        this.port = port;
        this.protocol = protocol;
        this.startTime = startTime;
        this.timeout = timeout;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        // The captured values go first, in constructor order, followed by the two call arguments.
        // A wrong argument type throws ClassCastException, while null passes the casts unchanged.
        return DnsMonitor.updateRouteSession(
                host, domain, clientAddress, port,
                protocol, startTime, timeout,
                (String) obj, (DnsMonitor.SessionStats) obj2);
    }
}

/*
 * Adapts a captured BinaryFunction to java.util.function.BiFunction; kind chooses which DnsMonitor
 * or NetworkMonitor static helper receives it, together with both arguments unchanged.
 */
package com.taldelor.app;

import java.util.function.BiFunction;

import functions.BinaryFunction;

import text.DomainRouteFunction;

public final class DnsMonitorBiFunction implements BiFunction {
    /**
     * Selects the target in apply and must agree with the runtime type of function, because each
     * case casts it to the type its helper takes.
     */
    public final int kind;
    public final BinaryFunction function;

    public DnsMonitorBiFunction(BinaryFunction function, int kind) {
        super();
        this.kind = kind;
        this.function = function;
    }

    @Override
    public Object apply(Object p0, Object p1) {
        // Kinds 0 and 1 expect DnsMonitorStatsFunction, 2 and 7 DnsSessionStatsFunction, 3
        // DnsSessionUpdateFunction, 4 SessionRouteFunction, 5 DomainRouteFunction, 6
        // XhttpSessionFunction and 8 through 12 DnsCounterFunction; a mismatch throws
        // ClassCastException.
        switch(this.kind) {
            case 0:
                return DnsMonitor.recordDomainAnswer$lambda$1(((DnsMonitorStatsFunction)this.function), p0, p1);
            case 1:
                return DnsMonitor.recordUpstreamAnswer$lambda$1(((DnsMonitorStatsFunction)this.function), p0, p1);
            case 2:
                return DnsMonitor.recordConnectSessionStart$lambda$18(((DnsSessionStatsFunction)this.function), p0, p1);
            case 3:
                return DnsMonitor.attachSniffSession$lambda$15(((DnsSessionUpdateFunction)this.function), p0, p1);
            case 4:
                return DnsMonitor.attachSessionRoute$lambda$14(((SessionRouteFunction)this.function), p0, p1);
            case 5:
                return DnsMonitor.attachDomainRoute$lambda$9(((DomainRouteFunction)this.function), p0, p1);
            case 6:
                return DnsMonitor.recordXhttpSessionStart$lambda$17(((XhttpSessionFunction)this.function), p0, p1);
            case 7:
                return DnsMonitor.recordTunnelSessionStart$lambda$19(((DnsSessionStatsFunction)this.function), p0, p1);
            case 8:
                return DnsMonitor.recordDomainQuery$lambda$6(((DnsCounterFunction)this.function), p0, p1);
            case 9:
                return DnsMonitor.recordUpstreamQueryStart$lambda$3(((DnsCounterFunction)this.function), p0, p1);
            case 10:
                return DnsMonitor.recordUpstreamError$lambda$4(((DnsCounterFunction)this.function), p0, p1);
            case 11:
                return DnsMonitor.recordDomainCacheHit$lambda$8(((DnsCounterFunction)this.function), p0, p1);
            case 12:
                return DnsMonitor.recordUpstreamCacheHit$lambda$5(((DnsCounterFunction)this.function), p0, p1);
            // Every kind outside 0 to 12, including negative ones, reaches NetworkMonitor and
            // requires a SessionLookupFunction.
            default:
                return NetworkMonitor.recordNetworkAttempt$lambda$34(((SessionLookupFunction)this.function), p0, p1);
        }
    }
}

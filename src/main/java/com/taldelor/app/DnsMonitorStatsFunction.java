/*
 * Carries a Double value into DnsMonitor's answer updates: kind 0 applies it to a domain's
 * DomainStats, any other kind to an upstream's UpstreamStats, and the first argument is the name
 * in both cases.
 */
package com.taldelor.app;

import functions.BinaryFunction;

public final class DnsMonitorStatsFunction implements BinaryFunction {
    public final int kind;
    public final Double value;

    public DnsMonitorStatsFunction(Double value, int kind) {
        super();
        this.kind = kind;
        this.value = value;
    }

    @Override
    public final Object invoke(Object arg1, Object arg2) {
        // Both arguments are cast without checks, so a wrong type throws ClassCastException.
        String domain = (String)arg1;
        switch(this.kind) {
            case 0: {
                DnsMonitor.DomainStats stats = (DnsMonitor.DomainStats)arg2;
                return DnsMonitor.updateDomainAnswer(this.value, domain, stats);
            }
            default: {
                DnsMonitor.UpstreamStats stats = (DnsMonitor.UpstreamStats)arg2;
                return DnsMonitor.updateUpstreamAnswer$lambda$0(this.value, domain, stats);
            }
        }
    }
}

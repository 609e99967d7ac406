/*
 * Captures one session's host, outbound tag, port, network and start and end times, then passes
 * them with the key and SessionStats to DnsMonitor's connect or tunnel session update.
 */
package com.taldelor.app;

import functions.BinaryFunction;

public final class DnsSessionStatsFunction implements BinaryFunction {
    public final int kind;
    public final String host;
    public final String outboundTag;
    public final Integer port;
    public final String network;
    public final long startMs;
    public final long endMs;

    /**
     * Port before network sets kind 1, the tunnel update; the other constructor, with network
     * before port, sets kind 0, the connect update, so swapping argument order changes which
     * update runs.
     */
    public DnsSessionStatsFunction(String host, String outboundTag, Integer port, String network, long startMs, long endMs) {
        super();
        this.kind = 1;
        this.host = host;
        this.outboundTag = outboundTag;
        this.port = port;
        this.network = network;
        this.startMs = startMs;
        this.endMs = endMs;
    }

    public DnsSessionStatsFunction(String host, String outboundTag, String network, Integer port, long startMs, long endMs) {
        super();
        this.kind = 0;
        this.host = host;
        this.outboundTag = outboundTag;
        this.network = network;
        this.port = port;
        this.startMs = startMs;
        this.endMs = endMs;
    }

    @Override
    public final Object invoke(Object arg1, Object arg2) {
        switch(this.kind) {
            case 0: {
                String key = (String)arg1;
                DnsMonitor.SessionStats stats = (DnsMonitor.SessionStats)arg2;
                return DnsMonitor.updateConnectSession$lambda$21(this.host, this.outboundTag, this.port, this.network, this.startMs, this.endMs, key, stats);
            }
            // Every kind other than 0 takes the tunnel path, and both paths pass the fields in the
            // same order whichever constructor built the object.
            default: {
                String key = (String)arg1;
                DnsMonitor.SessionStats stats = (DnsMonitor.SessionStats)arg2;
                return DnsMonitor.updateTunnelSession$lambda$22(this.host, this.outboundTag, this.port, this.network, this.startMs, this.endMs, key, stats);
            }
        }
    }
}

/*
 * Captures a session's host, tag and start and end times; when invoked with a key and its
 * SessionStats, it returns what DnsMonitor's sniff-session update produces from them.
 */
package com.taldelor.app;

import functions.BinaryFunction;

public final class DnsSessionUpdateFunction implements BinaryFunction {
    public final String host;
    public final String tag;
    public final long startMs;
    public final long endMs;

    public DnsSessionUpdateFunction(String host, String tag, long startMs, long endMs) {
        super();
        this.host = host;
        this.tag = tag;
        this.startMs = startMs;
        this.endMs = endMs;
    }

    @Override
    public final Object invoke(Object arg1, Object arg2) {
        // Unchecked casts: a non-String key or a non-SessionStats value throws ClassCastException.
        String key = (String)arg1;
        DnsMonitor.SessionStats stats = (DnsMonitor.SessionStats)arg2;
        return DnsMonitor.updateSniffSession$lambda$16(this.host, this.tag, this.startMs, this.endMs, key, stats);
    }
}

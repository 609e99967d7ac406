/*
 * Captures a domain, mapper, start time, timeout and resolver. Each invocation with a String and a
 * NetworkMonitor.Session passes all of them to NetworkMonitor.updateLookupSession and returns its
 * result.
 */
package com.taldelor.app;

import r2.p_2;

public final class SessionLookupFunction implements p_2 {
    public final String domain;
    public final r2.l mapper;
    public final s2.m_2 resolver;
    public final long timeout;
    public final long startTime;

    public SessionLookupFunction(String domain, r2.l mapper,
                                 long startTime, long timeout,
                                 s2.m_2 resolver) {
        this.domain = domain;
        this.mapper = mapper;
        this.startTime = startTime;
        this.timeout = timeout;
        this.resolver = resolver;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        // The captured values come first and the two call arguments last; an argument of the wrong
        // type throws ClassCastException.
        return NetworkMonitor.updateLookupSession(
                domain, mapper, startTime, timeout,
                resolver, (String) obj,
                (NetworkMonitor.Session) obj2);
    }
}

/*
 * Turns log lines passed to onGoLogLine into running DNS and connection statistics held in memory.
 * Each line goes through four DNS parsers and a session parser. The DNS parsers update global
 * atomic counters and per-domain and per-upstream entries, and they pass query and cache-hit
 * domains on to DnsCacheWarmup and DnsCacheLatencyProbe. The session parser records timestamps for
 * each bracketed session id. dumpToLog and snapshot read the shared maps to report, and reset
 * clears everything.
 */
package com.taldelor.app

import android.os.SystemClock
import android.util.Log
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import java.util.regex.Pattern

/**
 * Passive parser for Xray's DNS and session log lines.
 */
object DnsMonitor {
    private const val TAG = "DnsMonitor"
    /**
     * Sessions idle longer than this (30 minutes on the elapsed-realtime clock) become removable,
     * but only once the map exceeds MAX_SESSIONS.
     */
    private const val SESSION_RETENTION_MS = 30 * 60_000L
    /**
     * The session map is trimmed back to this size, but only after a connect line, so it can stay
     * above the limit for a while between connect lines.
     */
    private const val MAX_SESSIONS = 2_000

    /**
     * Per-domain counters, changed only inside domains.compute. Route counters come from session
     * route lines, the others from DNS lines, and the RTT fields only from answers that carry an
     * rtt value.
     */
    data class DomainStats(
        var queries: Long = 0,
        var answers: Long = 0,
        var cacheHits: Long = 0,
        var routeProxy: Long = 0,
        var routeProxyUdp: Long = 0,
        var routeDirect: Long = 0,
        var routeBlockedAds: Long = 0,
        var routeBlockedCustom: Long = 0,
        var lastRttMs: Double? = null,
        var minRttMs: Double? = null,
        var maxRttMs: Double? = null,
        var totalRttMs: Double = 0.0,
        var rttSamples: Long = 0,
        var lastSeenMs: Long = 0,
    ) {
        /**
         * Mean of the recorded RTT samples, e.g. samples 10.0 and 30.0 give 20.0; null until the
         * first answer with an rtt.
         */
        fun averageRttMs(): Double? = if (rttSamples > 0) totalRttMs / rttSamples else null
    }

    /**
     * Per-upstream counters, keyed by the upstream label as it appears in the log, or by the DOH//
     * form built from an error line's URL host.
     */
    data class UpstreamStats(
        var queries: Long = 0,
        var answers: Long = 0,
        var cacheHits: Long = 0,
        var errors: Long = 0,
        var totalRttMs: Double = 0.0,
        var rttSamples: Long = 0,
        var lastRttMs: Double? = null,
    ) {
        fun averageRttMs(): Double? = if (rttSamples > 0) totalRttMs / rttSamples else null
    }

    /**
     * Timeline of one proxied connection keyed by the bracketed numeric id. The *Ms timestamps use
     * SystemClock.elapsedRealtime and keep their first value, while lastEventWallMs uses wall time
     * and orders sessions in dumpToLog.
     */
    data class SessionStats(
        val id: String,
        var protocol: String? = null,
        var originalHost: String? = null,
        var originalPort: Int? = null,
        var domain: String? = null,
        var route: String? = null,
        var connectRequestMs: Long? = null,
        var sniffedMs: Long? = null,
        var routeMs: Long? = null,
        var xhttpStartMs: Long? = null,
        var tunnelMs: Long? = null,
        var lastEventMs: Long = 0,
        var lastEventWallMs: Long = 0,
    ) {
        /**
         * Returns null when either timestamp is missing or the end precedes the start, so a delay
         * is only reported for a complete, ordered pair.
         */
        private fun delta(start: Long?, end: Long?): Long? {
            if (start == null || end == null || end < start) return null
            return end - start
        }

        /**
         * Connect-to-route delay, e.g. connectRequestMs 1000 and routeMs 1045 give 45; null if no
         * connect line was seen for the session.
         */
        fun routeDelayMs(): Long? = delta(connectRequestMs, routeMs)
        fun tunnelDelayMs(): Long? = delta(connectRequestMs, tunnelMs)
        fun xhttpDelayMs(): Long? = delta(connectRequestMs, xhttpStartMs)
    }

    private val totalQueries = AtomicLong(0)
    private val totalAnswers = AtomicLong(0)
    private val totalCacheHits = AtomicLong(0)
    private val totalUpstreamErrors = AtomicLong(0)
    private val domains = ConcurrentHashMap<String, DomainStats>()
    private val upstreams = ConcurrentHashMap<String, UpstreamStats>()
    /**
     * Kept bounded by cleanupSessions; domains and upstreams keep growing until reset.
     */
    private val sessions = ConcurrentHashMap<String, SessionStats>()

    /**
     * Both query forms capture the upstream label in group 1 and the queried name in group 2;
     * parseDnsQuery tries this plain form first and falls back to the DOH form.
     */
    private val queryRegex = Regex("""app/dns:\s+(\S+)\s+querying DNS for:\s+([^\s]+)""")
    private val dohQueryRegex = Regex("""app/dns:\s+(DOH//\S+)\s+querying:\s+([^\s]+)""")
    /**
     * Groups: 1 upstream, 2 domain, 3 record type, 4 bracketed answer list, 5 optional rtt in ms.
     * When the rtt suffix is absent, group 5 is an empty string.
     */
    private val answerRegex = Regex("""app/dns:\s+(\S+)\s+got answer:\s+([^\s]+)\s+Type([A-Za-z0-9]+)\s+->\s+\[(.*?)](?:,\s*rtt:\s*([0-9.]+)ms)?""")
    /**
     * Group 1 is the domain whose lookup failed, and group 2 is the host of the POST URL, taken up
     * to the first slash or quote.
     */
    private val dohErrorRegex = Regex("""app/dns:\s+failed to retrieve response for\s+([^\s]+).*?Post\s+"https://([^/"]+)(?:/[^"]*)?".*""")
    /**
     * The upstream label must start the line or follow ": ", and the answer list in group 3 must
     * not be empty.
     */
    private val cacheHitRegex = Regex("""(?:^|:\s+)(UDP:[^\s]+|DOH//[^\s]+)\s+cache HIT:\s+([^\s]+)\s+->\s+\[([^]]+)]""")
    /**
     * The first bracketed run of digits anywhere in the line is taken as the session id.
     */
    private val sessionRegex = Regex("""\[([0-9]+)]""")
    /**
     * The host group is greedy, so for a host that itself contains colons the last colon-separated
     * number becomes the port.
     */
    private val connectRegex = Regex("""Connect request to (tcp|udp):(.+):(\d+)\s*$""")
    private val sniffRegex = Regex("""sniffed domain:\s+([^\s]+)""")
    /**
     * Group 1 is the outbound tag, which updateDomainRoute maps to one of the route counters.
     */
    private val routeRegex = Regex("""taking detour \[([^\]]+)] for \[(tcp|udp):(.+):(\d+)]""")
    private val xhttpRegex = Regex("""XHTTP is dialing to\s+(.+?)(?:,\s|$)""")
    private val tunnelRegex = Regex("""tunneling request to (tcp|udp):(.+):(\d+)\s+via\s+(.+)$""")

    @JvmStatic
    fun onGoLogLine(line: String) {
        // Every parser runs on every line and returns when its pattern does not match. An
        // exception in one parser skips the parsers after it, but only for that line.
        try {
            parseDnsQuery(line)
            parseDnsAnswer(line)
            parseDnsCacheHit(line)
            parseDnsUpstreamError(line)
            parseSession(line)
        } catch (e: Exception) {
            Log.w(TAG, "Passive parser error: ${e.message}")
        }
    }

    private fun parseDnsQuery(line: String) {
        val match = queryRegex.find(line) ?: dohQueryRegex.find(line) ?: return
        val upstream = normalizeUpstream(match.groupValues[1])
        val domain = normalizeDomain(match.groupValues[2])
        if (domain.isEmpty()) return

        // Warm-up is told about the domain before any counter changes, and a failure there is
        // logged without stopping the counting below.
        try { DnsCacheWarmup.onNaturalDomain(domain) } catch (e: Exception) {
            Log.w(TAG, "DNS warm-up learning failed: ${e.message}")
        }

        totalQueries.incrementAndGet()
        // ConcurrentHashMap.compute runs atomically per key, so two lines for the same domain
        // cannot lose an increment; the entry is created the first time the domain is seen.
        domains.compute(domain) { _, stats ->
            val value = stats ?: DomainStats()
            value.queries++
            value.lastSeenMs = System.currentTimeMillis()
            value
        }
        upstreams.compute(upstream) { _, stats ->
            val value = stats ?: UpstreamStats()
            value.queries++
            value
        }
    }

    private fun parseDnsAnswer(line: String) {
        val match = answerRegex.find(line) ?: return
        val upstream = normalizeUpstream(match.groupValues[1])
        val domain = normalizeDomain(match.groupValues[2])
        // An unparsable rtt is treated as absent, so the answer is still counted but adds no RTT
        // sample.
        val rtt = try {
            match.groupValues[5].takeIf { it.isNotEmpty() }?.toDouble()
        } catch (_: NumberFormatException) { null }
        if (domain.isEmpty()) return

        totalAnswers.incrementAndGet()
        domains.compute(domain) { _, stats ->
            val value = stats ?: DomainStats()
            value.answers++
            value.lastSeenMs = System.currentTimeMillis()
            if (rtt != null) {
                value.lastRttMs = rtt
                // Min and max start at the first sample, e.g. rtts 12.0 then 8.0 leave min 8.0,
                // max 12.0, total 20.0 and samples 2.
                value.minRttMs = value.minRttMs?.let { minOf(it, rtt) } ?: rtt
                value.maxRttMs = value.maxRttMs?.let { maxOf(it, rtt) } ?: rtt
                value.totalRttMs += rtt
                value.rttSamples++
            }
            value
        }
        // Upstreams keep only the last and average RTT, not min and max.
        upstreams.compute(upstream) { _, stats ->
            val value = stats ?: UpstreamStats()
            value.answers++
            if (rtt != null) {
                value.lastRttMs = rtt
                value.totalRttMs += rtt
                value.rttSamples++
            }
            value
        }
    }

    private fun parseDnsCacheHit(line: String) {
        val match = cacheHitRegex.find(line) ?: return
        val upstream = normalizeUpstream(match.groupValues[1])
        val domain = normalizeDomain(match.groupValues[2])
        val answer = match.groupValues[3].trim()
        if (domain.isEmpty() || answer.isEmpty()) return

        // The cache hit is confirmed to the latency probe before probe domains are excluded.
        try { DnsCacheLatencyProbe.onCacheHitObserved(domain) } catch (e: Exception) {
            Log.w(TAG, "DNS cache latency confirmation failed: ${e.message}")
        }

        // Probe domains are kept out of the normal DNS counters.
        if (DnsCacheLatencyProbe.isProbeDomain(domain)) return

        // Only non-probe cache hits reach the totals and the per-domain and per-upstream maps.
        totalCacheHits.incrementAndGet()
        domains.compute(domain) { _, stats ->
            val value = stats ?: DomainStats()
            value.cacheHits++
            value.lastSeenMs = System.currentTimeMillis()
            value
        }
        upstreams.compute(upstream) { _, stats ->
            val value = stats ?: UpstreamStats()
            value.cacheHits++
            value
        }

        // Probe scheduling failures are caught and logged separately.
        try { DnsCacheLatencyProbe.onObservedCacheHit(domain) } catch (e: Exception) {
            Log.w(TAG, "DNS cache latency probe scheduling failed: ${e.message}")
        }
    }

    private fun parseDnsUpstreamError(line: String) {
        val match = dohErrorRegex.find(line) ?: return
        val domain = normalizeDomain(match.groupValues[1])
        // The host is lowercased and trimmed but does not go through normalizeDomain, so trailing
        // dots stay.
        val host = match.groupValues[2].trim().lowercase()
        if (domain.isEmpty() || host.isEmpty()) return
        // Errors are attributed to an upstream key built as DOH// plus the host. The failed domain
        // is only checked for being non-empty and is not counted anywhere.
        val upstream = normalizeUpstream("DOH//$host")

        totalUpstreamErrors.incrementAndGet()
        upstreams.compute(upstream) { _, stats ->
            val value = stats ?: UpstreamStats()
            value.errors++
            value
        }
    }

    private fun parseSession(line: String) {
        // Lines without a bracketed number never touch session state.
        val id = extractSessionId(line) ?: return
        // Delays use the monotonic clock, so wall-clock changes do not distort them; wallNow is
        // kept only for ordering.
        val now = SystemClock.elapsedRealtime()
        val wallNow = System.currentTimeMillis()

        // Event checks run in the order connect, sniff, route, XHTTP, tunnel, and each one returns
        // after handling, so a line updates at most one event type.
        connectRegex.find(line)?.let { match ->
            val protocol = match.groupValues[1].lowercase()
            val host = normalizeDomain(match.groupValues[2])
            val port = match.groupValues[3].toIntOrNull()
            sessions.compute(id) { _, old ->
                val value = old ?: SessionStats(id)
                value.protocol = protocol
                value.originalHost = host
                value.originalPort = port
                // If the id repeats, the first connect time is kept, so delays are measured from
                // the earliest request.
                value.connectRequestMs = value.connectRequestMs ?: now
                value.lastEventMs = now
                value.lastEventWallMs = wallNow
                value
            }
            // Trimming is triggered only here, after a connect line.
            cleanupSessions(now)
            return
        }

        sniffRegex.find(line)?.let { match ->
            val domain = normalizeDomain(match.groupValues[1])
            sessions.compute(id) { _, old ->
                val value = old ?: SessionStats(id)
                // A sniffed domain overwrites any earlier domain, while sniffedMs keeps the first
                // sniff time.
                value.domain = domain
                value.sniffedMs = value.sniffedMs ?: now
                value.lastEventMs = now
                value.lastEventWallMs = wallNow
                value
            }
            return
        }

        routeRegex.find(line)?.let { match ->
            val route = match.groupValues[1].lowercase()
            val protocol = match.groupValues[2].lowercase()
            val host = normalizeDomain(match.groupValues[3])
            val port = match.groupValues[4].toIntOrNull()
            sessions.compute(id) { _, old ->
                val value = old ?: SessionStats(id)
                value.route = route
                // Protocol and port from the connect line take precedence; the route line fills
                // them only when they are missing.
                value.protocol = value.protocol ?: protocol
                value.originalPort = value.originalPort ?: port
                // An IP host (a dotted quad or anything containing a colon) leaves the sniffed
                // domain in place and is not counted per domain.
                if (!isIp(host)) value.domain = host
                value.routeMs = value.routeMs ?: now
                value.lastEventMs = now
                value.lastEventWallMs = wallNow
                value
            }
            // Route counters are updated in a separate compute on the domains map, outside the
            // session compute.
            if (!isIp(host)) updateDomainRoute(host, route)
            return
        }

        // The case-insensitive contains check picks this branch. If the case-sensitive regex then
        // does not match, the method returns without trying the tunnel pattern.
        if (line.contains("XHTTP is dialing to", ignoreCase = true)) {
            xhttpRegex.containsMatchIn(line) || return
            sessions.compute(id) { _, old ->
                val value = old ?: SessionStats(id)
                value.xhttpStartMs = value.xhttpStartMs ?: now
                value.lastEventMs = now
                value.lastEventWallMs = wallNow
                value
            }
            return
        }

        tunnelRegex.find(line)?.let { match ->
            val protocol = match.groupValues[1].lowercase()
            val host = normalizeDomain(match.groupValues[2])
            val port = match.groupValues[3].toIntOrNull()
            sessions.compute(id) { _, old ->
                val value = old ?: SessionStats(id)
                value.protocol = value.protocol ?: protocol
                value.originalPort = value.originalPort ?: port
                if (!isIp(host)) value.domain = host
                // A tunnel line only fills a missing protocol or port, and tunnelMs keeps the
                // first tunnel time.
                value.tunnelMs = value.tunnelMs ?: now
                value.lastEventMs = now
                value.lastEventWallMs = wallNow
                value
            }
        }
    }

    private fun updateDomainRoute(domain: String, route: String) {
        domains.compute(domain) { _, stats ->
            val value = stats ?: DomainStats()
            // Only these five tags have counters; any other tag still refreshes lastSeenMs.
            when (route) {
                "direct" -> value.routeDirect++
                "proxy-udp" -> value.routeProxyUdp++
                "proxy" -> value.routeProxy++
                "blocked-ads" -> value.routeBlockedAds++
                "blocked-custom" -> value.routeBlockedCustom++
            }
            value.lastSeenMs = System.currentTimeMillis()
            value
        }
    }

    @JvmStatic
    fun dumpToLog() {
        // Cache hits and upstream errors are left out of this summary; they appear only in
        // snapshot.
        Log.i(TAG, "SUMMARY queries=${totalQueries.get()} answers=${totalAnswers.get()} domains=${domains.size} upstreams=${upstreams.size} sessions=${sessions.size}")
        upstreams.entries.sortedByDescending { it.value.queries }.forEach { (name, stats) ->
            Log.i(TAG, "UPSTREAM $name queries=${stats.queries} answers=${stats.answers} avgRtt=${format(stats.averageRttMs())}")
        }
        // Only the 30 sessions with the most recent wall-clock event are logged, and the target
        // prefers the sniffed or routed domain over the original host.
        sessions.values
            .sortedByDescending { it.lastEventWallMs }
            .take(30)
            .forEach { s ->
                val target = s.domain ?: s.originalHost ?: "-"
                val port = s.originalPort ?: "-"
                val proto = s.protocol ?: "-"
                val route = s.route ?: "-"
                Log.i(TAG, "SESSION id=${s.id} target=$target:$port proto=$proto route=$route routeDelay=${formatMs(s.routeDelayMs())} xhttpDelay=${formatMs(s.xhttpDelayMs())} tunnelDelay=${formatMs(s.tunnelDelayMs())}")
            }
    }

    @JvmStatic
    fun reset() {
        // Zeroes the totals and empties all three maps, so delays for sessions already in flight
        // are lost until their next connect line.
        totalQueries.set(0)
        totalAnswers.set(0)
        totalCacheHits.set(0)
        totalUpstreamErrors.set(0)
        domains.clear()
        upstreams.clear()
        sessions.clear()
    }

    @JvmStatic
    fun snapshot(limit: Int = 200): Map<String, Any?> {
        // Clamps the request, e.g. 0 becomes 1 and 5000 becomes 1,000.
        val safeLimit = limit.coerceIn(1, 1_000)
        // Domains seen only through route lines have all three DNS counters at zero, so they are
        // left out of both the list and uniqueDomains.
        val activeDomains = domains.entries
            .filter { it.value.queries > 0 || it.value.answers > 0 || it.value.cacheHits > 0 }
        // Most recently seen first, e.g. with limit 2 only the two entries with the latest
        // lastSeenMs are returned.
        val topDomains = activeDomains
            .sortedByDescending { it.value.lastSeenMs }
            .take(safeLimit)
            .map { (domain, stats) ->
                mapOf(
                    "domain" to domain,
                    "queries" to stats.queries,
                    "answers" to stats.answers,
                    "cacheHits" to stats.cacheHits,
                    "lastRttMs" to stats.lastRttMs,
                    "minRttMs" to stats.minRttMs,
                    "maxRttMs" to stats.maxRttMs,
                    "averageRttMs" to stats.averageRttMs(),
                    "lastSeenMs" to stats.lastSeenMs,
                    "routeProxy" to stats.routeProxy,
                    "routeProxyUdp" to stats.routeProxyUdp,
                    "routeDirect" to stats.routeDirect,
                    "routeBlockedAds" to stats.routeBlockedAds,
                    "routeBlockedCustom" to stats.routeBlockedCustom,
                )
            }
        // Every upstream is returned, ordered by query count and not capped by limit.
        val topUpstreams = upstreams.entries
            .sortedByDescending { it.value.queries }
            .map { (name, stats) ->
                mapOf(
                    "name" to name,
                    "queries" to stats.queries,
                    "answers" to stats.answers,
                    "cacheHits" to stats.cacheHits,
                    "errors" to stats.errors,
                    "rttSamples" to stats.rttSamples,
                    "lastRttMs" to stats.lastRttMs,
                    "averageRttMs" to stats.averageRttMs(),
                )
            }
        return mapOf(
            "totalQueries" to totalQueries.get(),
            "totalAnswers" to totalAnswers.get(),
            "totalCacheHits" to totalCacheHits.get(),
            "totalUpstreamErrors" to totalUpstreamErrors.get(),
            "uniqueDomains" to activeDomains.size,
            "upstreamCount" to upstreams.size,
            "domains" to topDomains,
            "upstreams" to topUpstreams,
        )
    }

    private fun extractSessionId(line: String): String? =
        sessionRegex.find(line)?.groupValues?.get(1)

    private fun format(value: Double?): String =
        value?.let { String.format("%.2fms", it) } ?: "-"

    private fun formatMs(value: Long?): String =
        value?.let { "${it}ms" } ?: "-"

    /**
     * A colon anywhere, as in an IPv6 literal, is enough to count as an IP.
     */
    private fun isIp(value: String): Boolean =
        isIpv4(value) || value.contains(':')

    /**
     * Whole-string match of four dot-separated groups of one to three digits, e.g. 10.0.0.1. The
     * pattern is compiled on each call.
     */
    private fun isIpv4(value: String): Boolean =
        Pattern.compile("""\d{1,3}(?:\.\d{1,3}){3}""").matcher(value).matches()

    /**
     * e.g. " Example.COM. " becomes "example.com"; Locale.ROOT keeps lowercasing independent of
     * the device language.
     */
    private fun normalizeDomain(value: String): String =
        value.trim().trim('.').lowercase(Locale.ROOT)

    /**
     * Only whitespace is trimmed, so labels that differ in case or path become separate upstream
     * entries.
     */
    private fun normalizeUpstream(value: String): String =
        value.trim()

    private fun cleanupSessions(now: Long) {
        // Returns at once while the map holds at most MAX_SESSIONS entries.
        if (sessions.size <= MAX_SESSIONS) return
        val expireBefore = now - SESSION_RETENTION_MS
        // Drops sessions idle past the retention window; the lower bound of 1 skips entries whose
        // lastEventMs is still 0.
        sessions.entries.removeIf { it.value.lastEventMs in 1 until expireBefore }
        if (sessions.size <= MAX_SESSIONS) return
        // If the map is still too large, the oldest entries by lastEventMs go, e.g. 2,005 entries
        // remove the five oldest. remove(key, value) only deletes an entry that still maps to the
        // same value.
        val overflow = sessions.size - MAX_SESSIONS
        sessions.entries
            .sortedBy { it.value.lastEventMs }
            .take(overflow)
            .forEach { sessions.remove(it.key, it.value) }
    }
}

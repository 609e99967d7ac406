/*
 * Rebuilds per-connection timelines from Xray debug log lines passed to onGoLogLine, keyed by the
 * bracketed numeric id each line carries. Each line first passes a lowercase substring prefilter,
 * then goes to a chain of parsers in fixed order; the first that matches changes the shared
 * Session through update, which creates entries in a ConcurrentHashMap and stamps monotonic and
 * wall-clock times. Lines that no parser claims are checked for failure or end markers, and
 * cleanup then bounds the map. snapshot and dumpToLog read the same map, derive each session's
 * State from which timestamps are set, and return counts with a deduplicated list of copies.
 */
package com.taldelor.app

import android.os.SystemClock
import android.util.Log
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

/**
 * Read-only in-memory parser for Xray debug logs.
 *
 * It never injects commands or answers into the proxy. It only reconstructs a
 * small per-connection timeline from lines already emitted by Xray:
 * TCP/UDP Connect -> domain sniffing -> routing decision -> outbound/tunnel.
 *
 * The number of stored sessions is bounded.
 */
object NetworkMonitor {
    private const val TAG = "NetworkMonitor"

    /**
     * Size cap that cleanup checks after every line; eviction by age or by oldest activity happens
     * only once the map grows past it.
     */
    private const val MAX_SESSIONS = 3000
    /**
     * Time after outboundAt, with no establishment, at which a live session counts as STALLED.
     */
    private const val STALLED_MS = 10_000L
    /**
     * 30 minutes, i.e. 1,800,000 ms on the elapsedRealtime clock, used only when the map is over
     * MAX_SESSIONS.
     */
    private const val RETENTION_MS = 30L * 60 * 1000

    enum class OutboundType {
        UNKNOWN, DIRECT, VLESS, HYSTERIA2, BLOCKED,
    }

    enum class TransportType {
        UNKNOWN, TCP, UDP, XHTTP, HYSTERIA2,
    }

    enum class State {
        CONNECT, SNIFFED, ROUTED, OUTBOUND, ESTABLISHED, STALLED, FAILED, ENDED, UNKNOWN,
    }

    /**
     * Mutable record changed inside the map's compute; timestamps use elapsedRealtime, most are
     * set only the first time they are seen, and lastEventAt/lastWallTime are overwritten on every
     * update.
     */
    data class Session(
        val id: String,
        var originalHost: String? = null,
        var domain: String? = null,
        var port: Int? = null,
        var network: String? = null,
        var route: String? = null,
        var outboundType: OutboundType = OutboundType.UNKNOWN,
        var transportType: TransportType = TransportType.UNKNOWN,
        var connectAt: Long? = null,
        var sniffAt: Long? = null,
        var routeAt: Long? = null,
        var outboundAt: Long? = null,
        var establishedAt: Long? = null,
        var failedAt: Long? = null,
        var endedAt: Long? = null,
        var lastEventAt: Long = 0L,
        var lastWallTime: Long = 0L,
        var failure: String? = null,
        var endReason: String? = null,
    ) {
        /**
         * Prefers the sniffed or routed domain over the host from the connect line.
         */
        fun target(): String = domain ?: originalHost ?: "unknown"

        /**
         * Falls back to lastEventAt when no connect line was seen; for example connectAt=5000 and
         * now=7500 give 2500, while a clock reading before the start gives 0.
         */
        fun ageMs(now: Long): Long {
            val start = connectAt ?: lastEventAt
            return if (start > 0 && now >= start) now - start else 0L
        }

        /**
         * Null unless both ends exist and are in order, as enforced by delta.
         */
        fun establishedDelayMs(): Long? = delta(connectAt, establishedAt)

        fun outboundDelayMs(): Long? = delta(connectAt, outboundAt)

        fun isFinished(): Boolean = failedAt != null || endedAt != null

        /**
         * Applies only to live, unestablished sessions that reached outbound; for example
         * outboundAt=20000 and now=30000 give 10000 >= 10000, which is stalled. The null check
         * just before the subtraction makes requireNotNull pass.
         */
        fun isStalled(now: Long): Boolean = alive && establishedAt == null &&
                outboundAt != null && now - requireNotNull(outboundAt) >= STALLED_MS

        /**
         * Checked in priority order: terminal states win, so a session that was established and
         * later failed reports FAILED, and STALLED is tested before OUTBOUND because it refines
         * it.
         */
        fun state(now: Long): State = when {
            failedAt != null -> State.FAILED
            endedAt != null -> State.ENDED
            establishedAt != null -> State.ESTABLISHED
            isStalled(now) -> State.STALLED
            outboundAt != null -> State.OUTBOUND
            routeAt != null -> State.ROUTED
            sniffAt != null -> State.SNIFFED
            connectAt != null -> State.CONNECT
            else -> State.UNKNOWN
        }

        private fun delta(start: Long?, end: Long?): Long? =
            if (start != null && end != null && end >= start) end - start else null

        private val alive: Boolean
            get() = failedAt == null && endedAt == null
    }

    /**
     * The counts cover every stored session, while sessions holds only the deduplicated, limited
     * copies.
     */
    data class Snapshot(
        val totalObserved: Long,
        val stored: Int,
        val active: Int,
        val stalled: Int,
        val failed: Int,
        val established: Int,
        val sessions: List<Session>,
    )

    private val sessions = ConcurrentHashMap<String, Session>()
    /**
     * Counts sessions created since the last reset; cleanup never lowers it.
     */
    private val totalObserved = AtomicLong(0)

    /**
     * The first bracketed all-digit group becomes the session id.
     */
    private val sessionIdRegex = Regex("""\[([0-9]+)]""")
    /**
     * The greedy host group backtracks to the last ":digits" before the end, so
     * "tcp:example.com:443" yields example.com and 443, and hosts containing colons keep them.
     */
    private val tcpConnectRegex = Regex("""proxy/socks:\s+TCP Connect request to tcp:(.+):(\d+)\s*$""")
    private val udpClientRegex = Regex("""proxy/socks:\s+client UDP connection from udp:""")
    private val sniffRegex = Regex("""sniffed domain:\s+([^\s]+)""")
    /**
     * Captures the detour tag, the network, and the host and port inside the second bracket, with
     * the same last-colon split.
     */
    private val routeRegex = Regex("""taking detour \[([^\]]+)] for \[(tcp|udp):(.+):(\d+)]""")
    private val directDialTcpRegex = Regex("""transport/internet/tcp:\s+dialing TCP to tcp:(.+):(\d+)""")
    private val directOpenedRegex = Regex("""proxy/freedom:\s+connection opened to (tcp|udp):(.+):(\d+)""")
    /**
     * Only the presence of a match is used, so the captured host is not read.
     */
    private val xhttpRegex = Regex("""transport/internet/splithttp:\s+XHTTP is dialing to\s+(tcp|udp):([^,\s]+)""")
    private val vlessTunnelRegex = Regex("""proxy/vless/outbound:\s+tunneling request to (tcp|udp):(.+):(\d+)\s+via\s+(.+)$""")
    private val hysteriaTunnelRegex = Regex("""proxy/hysteria:\s+tunneling request to (tcp|udp):(.+):(\d+)\s+via\s+(.+)$""")

    /**
     * Any exception is caught and logged, so a malformed line never reaches the caller.
     */
    @JvmStatic
    fun onGoLogLine(line: String) {
        try {
            // A cheap substring prefilter runs before any regex.
            if (!isRelevantLine(line)) return
            // Lines without a numeric [id] are dropped.
            val id = extractSessionId(line) ?: return
            // The monotonic time feeds durations and state, while wall time orders sessions in
            // snapshot.
            val now = SystemClock.elapsedRealtime()
            val wall = System.currentTimeMillis()

            // Short-circuit || lets at most one parser claim a line, so this order decides which
            // one wins if a line fits several patterns.
            val handled = parseTcpConnect(id, line, now, wall) ||
                    parseUdpClient(id, line, now, wall) ||
                    parseSniff(id, line, now, wall) ||
                    parseRoute(id, line, now, wall) ||
                    parseXhttp(id, line, now, wall) ||
                    parseVless(id, line, now, wall) ||
                    parseHysteria(id, line, now, wall) ||
                    parseDirectDial(id, line, now, wall) ||
                    parseDirectOpened(id, line, now, wall)
            // Failure and end markers are considered only for lines that no progress parser
            // claimed.
            if (!handled) parseFailureOrEnd(id, line, now, wall)
            // Runs after every handled line, so the map stays bounded without a separate timer.
            cleanup(now)
        } catch (e: Exception) {
            Log.w(TAG, "parser error: ${e.javaClass.simpleName}: ${e.message}")
        }
    }

    @JvmStatic
    fun reset() {
        sessions.clear()
        totalObserved.set(0)
    }

    @JvmStatic
    fun snapshot(limit: Int = 100): Snapshot {
        val now = SystemClock.elapsedRealtime()
        // All counts and the list are computed from this one copy of the values.
        val all = sessions.values.toList()
        val stored = all.size
        val active = all.count { !it.isFinished() }
        val stalled = all.count { it.isStalled(now) }
        val failed = all.count { it.failedAt != null }
        val established = all.count { it.establishedAt != null }
        // Keep at most 3 most recent sessions per target:port, newest first
        val perKey = HashMap<String, Int>()
        // Sorted newest first by wall time, then a filter keeps the first three per target:port
        // key, using -1 for an unknown port; five sessions to example.com:443 leave the three
        // newest.
        val deduped = all.sortedByDescending { it.lastWallTime }
            .filter { s ->
                val key = "${s.target().lowercase()}:${s.port ?: -1}"
                val count = perKey[key] ?: 0
                if (count < 3) {
                    perKey[key] = count + 1
                    true
                } else false
            }
        // The limit is clamped, so 0 becomes 1 and 5000 becomes 1000; copy() detaches the returned
        // Sessions from later in-place updates.
        val list = deduped.take(limit.coerceIn(1, 1000))
            .map { it.copy() }
        return Snapshot(totalObserved.get(), stored, active, stalled, failed, established, list)
    }

    // Writes a summary line and one line per session to logcat
    @JvmStatic
    fun dumpToLog(limit: Int = 50) {
        // Takes its own reading of now for state and age, separate from the one snapshot used.
        val now = SystemClock.elapsedRealtime()
        val snap = snapshot(limit)
        Log.i(TAG, "SUMMARY total=${snap.totalObserved} stored=${snap.stored} active=${snap.active} established=${snap.established} stalled=${snap.stalled} failed=${snap.failed}")
        snap.sessions.forEach { s ->
            val id = s.id
            val target = s.target()
            val port = s.port?.toString() ?: "-"
            val network = s.network ?: "-"
            val route = s.route ?: "-"
            val outbound = s.outboundType
            val transport = s.transportType
            val state = s.state(now)
            val age = s.ageMs(now)
            val outDelay = s.outboundDelayMs().formatMs()
            val estDelay = s.establishedDelayMs().formatMs()
            // Only failure text is appended; endReason is not printed.
            val reason = if (s.failure != null) " error=${s.failure}" else ""
            Log.i(TAG, "SESSION id=$id target=$target:$port net=$network route=$route outbound=$outbound transport=$transport state=$state age=${age}ms outboundDelay=$outDelay establishedDelay=$estDelay$reason")
        }
    }

    private fun Long?.formatMs(): String = if (this != null) "${this}ms" else "-"

    /**
     * Host and port are overwritten by each connect line, while connectAt keeps the first time.
     */
    private fun parseTcpConnect(id: String, line: String, now: Long, wall: Long): Boolean {
        val m = tcpConnectRegex.find(line) ?: return false
        update(id, now, wall) {
            network = "tcp"
            originalHost = normalizeHost(m.groupValues[1])
            port = m.groupValues[2].toIntOrNull()
            if (connectAt == null) connectAt = now
        }
        return true
    }

    /**
     * UDP client lines carry no host or port; those are filled in later by route or outbound
     * lines.
     */
    private fun parseUdpClient(id: String, line: String, now: Long, wall: Long): Boolean {
        if (!udpClientRegex.containsMatchIn(line)) return false
        update(id, now, wall) {
            network = "udp"
            if (connectAt == null) connectAt = now
            if (transportType == TransportType.UNKNOWN) transportType = TransportType.UDP
        }
        return true
    }

    /**
     * Each sniff line replaces the domain; sniffAt keeps the first time.
     */
    private fun parseSniff(id: String, line: String, now: Long, wall: Long): Boolean {
        val m = sniffRegex.find(line) ?: return false
        update(id, now, wall) {
            domain = normalizeHost(m.groupValues[1])
            if (sniffAt == null) sniffAt = now
        }
        return true
    }

    /**
     * Route tags are lowercased. Network and port are filled only if missing, and the domain is
     * replaced only by a non-IP host. Tags for blocked routes also capture the current domain for
     * notification.
     */
    private fun parseRoute(id: String, line: String, now: Long, wall: Long): Boolean {
        val m = routeRegex.find(line) ?: return false
        var blockedDomain: String? = null
        update(id, now, wall) {
            val routeTag = m.groupValues[1]
            route = routeTag.lowercase()
            if (network == null) network = m.groupValues[2].lowercase()
            val host = normalizeHost(m.groupValues[3])
            if (!host.isIp) domain = host
            if (port == null) port = m.groupValues[4].toIntOrNull()
            if (routeAt == null) routeAt = now
            when (route) {
                "direct" -> outboundType = OutboundType.DIRECT
                "blocked", "blocked-custom", "blocked-ads" -> {
                    outboundType = OutboundType.BLOCKED
                    // Stays null when the session has no non-blank domain, for example a blocked
                    // IP-only destination, so no notification is sent.
                    blockedDomain = domain?.takeIf { it.isNotBlank() }
                }
            }
        }
        // Notify the DNS warm-up about blocked domains
        val blocked = blockedDomain
        // Called after update returns, so the external call does not run inside the map's compute
        // block; its exceptions are logged and swallowed.
        if (blocked != null) {
            try { DnsCacheWarmup.onBlockedDomain(blocked) } catch (e: Exception) {
                Log.w(TAG, "DNS warm-up blocked-domain update failed: ${e.message}")
            }
        }
        return true
    }

    private fun parseFailureOrEnd(id: String, line: String, now: Long, wall: Long): Boolean {
        val lower = line.lowercase()
        // Closed-connection messages are ignored.
        if (lower.contains("use of closed network connection") || lower.contains("read/write on closed pipe")) {
            return false
        }
        // Failure phrases are tested before "connection ends", so a line with both marks the
        // session failed.
        val isFailure = lower.contains("failed to process outbound traffic") ||
                lower.contains("connection reset by peer") ||
                lower.contains("context deadline exceeded") ||
                lower.contains("deadline exceeded") ||
                lower.contains("i/o timeout") ||
                lower.contains("connection refused") ||
                lower.contains("no route to host")
        if (isFailure) {
            update(id, now, wall) {
                // Only the first failure is kept, stored as its compacted line.
                if (failedAt == null) {
                    failedAt = now
                    failure = compact(line)
                }
            }
            return true
        }
        if (lower.contains("connection ends")) {
            update(id, now, wall) {
                if (endedAt == null) {
                    endedAt = now
                    endReason = compact(line)
                }
            }
            return true
        }
        return false
    }

    /**
     * A direct TCP dial marks outbound but not established.
     */
    private fun parseDirectDial(id: String, line: String, now: Long, wall: Long): Boolean {
        if (!directDialTcpRegex.containsMatchIn(line)) return false
        update(id, now, wall) {
            outboundType = OutboundType.DIRECT
            if (transportType == TransportType.UNKNOWN) transportType = TransportType.TCP
            if (outboundAt == null) outboundAt = now
        }
        return true
    }

    /**
     * The only parser that sets establishedAt, at the same time as outboundAt if none was recorded
     * before.
     */
    private fun parseDirectOpened(id: String, line: String, now: Long, wall: Long): Boolean {
        val m = directOpenedRegex.find(line) ?: return false
        update(id, now, wall) {
            outboundType = OutboundType.DIRECT
            val net = m.groupValues[1].lowercase()
            if (network == null) network = net
            if (transportType == TransportType.UNKNOWN) {
                transportType = if (net == "udp") TransportType.UDP else TransportType.TCP
            }
            if (outboundAt == null) outboundAt = now
            if (establishedAt == null) establishedAt = now
        }
        return true
    }

    /**
     * Unlike the other parsers, it overwrites transportType unconditionally, so XHTTP replaces a
     * TCP value set earlier by a VLESS line.
     */
    private fun parseXhttp(id: String, line: String, now: Long, wall: Long): Boolean {
        if (!xhttpRegex.containsMatchIn(line)) return false
        update(id, now, wall) {
            transportType = TransportType.XHTTP
            if (outboundAt == null) outboundAt = now
        }
        return true
    }

    /**
     * Sets TCP only when the transport is still unknown, so an earlier XHTTP value survives.
     */
    private fun parseVless(id: String, line: String, now: Long, wall: Long): Boolean {
        val m = vlessTunnelRegex.find(line) ?: return false
        update(id, now, wall) {
            outboundType = OutboundType.VLESS
            if (network == null) network = m.groupValues[1].lowercase()
            if (transportType == TransportType.UNKNOWN) transportType = TransportType.TCP
            val host = normalizeHost(m.groupValues[2])
            if (!host.isIp) domain = host
            if (port == null) port = m.groupValues[3].toIntOrNull()
            if (outboundAt == null) outboundAt = now
        }
        return true
    }

    /**
     * Overwrites both outbound and transport types, whatever earlier lines set.
     */
    private fun parseHysteria(id: String, line: String, now: Long, wall: Long): Boolean {
        val m = hysteriaTunnelRegex.find(line) ?: return false
        update(id, now, wall) {
            outboundType = OutboundType.HYSTERIA2
            transportType = TransportType.HYSTERIA2
            if (network == null) network = m.groupValues[1].lowercase()
            val host = normalizeHost(m.groupValues[2])
            if (!host.isIp) domain = host
            if (port == null) port = m.groupValues[3].toIntOrNull()
            if (outboundAt == null) outboundAt = now
        }
        return true
    }

    /**
     * compute runs the block and the timestamp refresh together for one key. The created flag is
     * set inside the lambda and counted after it returns, so each new id adds one to
     * totalObserved.
     */
    private fun update(
        id: String,
        now: Long,
        wall: Long,
        block: Session.() -> Unit,
    ) {
        var created = false
        sessions.compute(id) { _, old ->
            val value = old ?: Session(id).also { created = true }
            block(value)
            value.lastEventAt = now
            value.lastWallTime = wall
            value
        }
        if (created) totalObserved.incrementAndGet()
    }

    /**
     * Example: with 3001 sessions it first drops any idle for more than 30 minutes; if 3001
     * remain, it removes the one with the smallest lastEventAt.
     */
    private fun cleanup(now: Long) {
        if (sessions.size <= MAX_SESSIONS) return
        val minLastSeen = now - RETENTION_MS
        // The lastEventAt > 0 guard skips sessions whose timestamp was never set.
        sessions.entries.removeIf { it.value.lastEventAt > 0 && it.value.lastEventAt < minLastSeen }
        if (sessions.size <= MAX_SESSIONS) return
        val overflow = sessions.size - MAX_SESSIONS
        val oldest = sessions.entries
            .sortedBy { it.value.lastEventAt }
            .take(overflow)
        // The two-argument remove skips keys that now map to a different session than when sorted,
        // such as one recreated after reset.
        for (entry in oldest) sessions.remove(entry.key, entry.value)
    }

    private fun extractSessionId(line: String): String? =
        sessionIdRegex.find(line)?.groupValues?.getOrNull(1)

    /**
     * For example " Example.COM. " becomes "example.com".
     */
    private fun normalizeHost(value: String): String {
        return value.trim().trim('.').lowercase()
    }

    /**
     * These substrings are compared in lowercase and must cover every parser's pattern, or its
     * lines never reach it.
     */
    private fun isRelevantLine(line: String): Boolean {
        val s = line.lowercase()
        return (s.contains("proxy/socks: tcp connect request to tcp:") ||
                s.contains("proxy/socks: client udp connection from udp:") ||
                s.contains("sniffed domain:") ||
                s.contains("taking detour [") ||
                s.contains("transport/internet/splithttp: xhttp is dialing to") ||
                s.contains("proxy/vless/outbound: tunneling request to") ||
                s.contains("proxy/hysteria: tunneling request to") ||
                s.contains("transport/internet/tcp: dialing tcp to tcp:") ||
                s.contains("proxy/freedom: connection opened to") ||
                s.contains("failed to process outbound traffic") ||
                s.contains("connection reset by peer") ||
                s.contains("context deadline exceeded") ||
                s.contains("deadline exceeded") ||
                s.contains("i/o timeout") ||
                s.contains("connection refused") ||
                s.contains("no route to host") ||
                s.contains("connection ends"))
    }

    /**
     * Collapses each whitespace run to one space and keeps the last 500 characters.
     */
    private fun compact(s: String): String {
        val one = s.replace(Regex("""\s+"""), " ")
        return one.takeLast(500)
    }

    /**
     * True for four dot-separated groups of 1 to 3 digits, without range checks, or for anything
     * containing a colon, such as IPv6 text.
     */
    private val String.isIp: Boolean
        get() = Regex("""\d{1,3}(?:\.\d{1,3}){3}""").matches(this) || this.contains(':')
}

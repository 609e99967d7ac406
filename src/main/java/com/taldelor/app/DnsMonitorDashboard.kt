/*
 * Builds a flat summary map for a DNS dashboard from DnsMonitor.snapshot plus the cache-hit
 * latency figures from DnsCacheLatencyProbe. Counters are read through lenient coercion helpers,
 * so missing or non-numeric values become 0, or null for averages. Derived figures (a
 * sample-weighted upstream RTT, the answered percentage and per-route totals) are computed from
 * the upstream and domain rows. The raw domain and upstream lists are passed through unchanged
 * under their original keys.
 */
package com.taldelor.app

object DnsMonitorDashboard {
    @JvmStatic
    fun snapshot(historyLimit: Int = 200): Map<String, Any?> {
        val base = DnsMonitor.snapshot(historyLimit)
        // Missing keys and unparsable strings all fall back to 0 through number().
        val totalQueries = base["totalQueries"]?.number() ?: 0L
        val totalAnswers = base["totalAnswers"]?.number() ?: 0L
        val totalCacheHits = base["totalCacheHits"]?.number() ?: 0L
        val totalUpstreamErrors = base["totalUpstreamErrors"]?.number() ?: 0L
        val uniqueDomains = base["uniqueDomains"]?.number() ?: 0L
        val upstreamCount = base["upstreamCount"]?.number() ?: 0L
        val averageHitMs = DnsCacheLatencyProbe.averageHitLatencyMs()
        val hitSamples = DnsCacheLatencyProbe.sampleCount()

        // Non-list values give empty lists and non-map elements are dropped, so malformed entries
        // are skipped instead of failing.
        val upstreams = (base["upstreams"] as? List<*>)
            ?.filterIsInstance<Map<*, *>>()
            .orEmpty()
        val rows = (base["domains"] as? List<*>)?.filterIsInstance<Map<*, *>>().orEmpty()

        // Counts domain rows that have at least one cache hit.
        val cachedDomains = rows.count { (it["cacheHits"]?.number() ?: 0L) > 0L }.toLong()
        // Accumulates averageRttMs times rttSamples; upstreams lacking an average or with a
        // non-positive sample count add nothing.
        val totalRttMs = upstreams.fold(0.0) { acc, upstream ->
            val avg = upstream["averageRttMs"]?.doubleOrNull() ?: return@fold acc
            val samples = upstream["rttSamples"]?.number() ?: 0L
            if (samples <= 0L) acc else acc + (avg * samples.toDouble())
        }
        // Only upstreams that report an average and a positive sample count are weighted
        val totalRttSamples = upstreams.fold(0L) { acc, upstream ->
            if (upstream["averageRttMs"]?.doubleOrNull() == null) return@fold acc
            val samples = upstream["rttSamples"]?.number() ?: 0L
            if (samples <= 0L) acc else acc + samples
        }
        // Weighted mean: upstreams at 10 ms over 3 samples and 40 ms over 1 give (30 + 40) / 4 =
        // 17.5 ms; null when no upstream qualifies.
        val averageRttMs = if (totalRttSamples > 0L) totalRttMs / totalRttSamples.toDouble() else null

        // Null rather than 0 when there are no queries; for example, 45 answers to 50 queries
        // gives 90.0.
        val answeredPercent = if (totalQueries > 0L) {
            (totalAnswers.toDouble() / totalQueries.toDouble()) * 100.0
        } else {
            null
        }
        // Clamped so that answers outnumbering queries report 0 instead of a negative count.
        val unansweredQueries = (totalQueries - totalAnswers).coerceAtLeast(0L)

        // Seeding all five keys makes each route total appear as 0 even when there are no rows.
        val routeTotals = mutableMapOf<String, Long>(
            "proxy" to 0L,
            "proxyUdp" to 0L,
            "direct" to 0L,
            "blockedAds" to 0L,
            "blockedCustom" to 0L
        )
        // Each row's route counters are added to the matching totals, with missing or non-numeric
        // fields counting as 0.
        rows.forEach { row ->
            routeTotals["proxy"] = (routeTotals["proxy"] ?: 0L) + (row["routeProxy"]?.number() ?: 0L)
            routeTotals["proxyUdp"] = (routeTotals["proxyUdp"] ?: 0L) + (row["routeProxyUdp"]?.number() ?: 0L)
            routeTotals["direct"] = (routeTotals["direct"] ?: 0L) + (row["routeDirect"]?.number() ?: 0L)
            routeTotals["blockedAds"] = (routeTotals["blockedAds"] ?: 0L) + (row["routeBlockedAds"]?.number() ?: 0L)
            routeTotals["blockedCustom"] = (routeTotals["blockedCustom"] ?: 0L) + (row["routeBlockedCustom"]?.number() ?: 0L)
        }

        // The domains and upstreams entries are the raw snapshot values, not the filtered copies
        // used above.
        return mapOf(
            "totalQueries" to totalQueries,
            "totalAnswers" to totalAnswers,
            "totalCacheHits" to totalCacheHits,
            "cachedDomains" to cachedDomains,
            "totalUpstreamErrors" to totalUpstreamErrors,
            "uniqueDomains" to uniqueDomains,
            "upstreamCount" to upstreamCount,
            "averageHitMs" to averageHitMs,
            "hitSamples" to hitSamples,
            "averageRttMs" to averageRttMs,
            "answeredPercent" to answeredPercent,
            "unansweredQueries" to unansweredQueries,
            "routeProxy" to (routeTotals["proxy"] ?: 0L),
            "routeProxyUdp" to (routeTotals["proxyUdp"] ?: 0L),
            "routeDirect" to (routeTotals["direct"] ?: 0L),
            "routeBlockedAds" to (routeTotals["blockedAds"] ?: 0L),
            "routeBlockedCustom" to (routeTotals["blockedCustom"] ?: 0L),
            "domains" to base["domains"],
            "upstreams" to base["upstreams"]
        )
    }

    /**
     * Number values are truncated to Long, strings are parsed as whole numbers only, and
     * everything else, including null or "1.5", becomes 0.
     */
    private fun Any?.number(): Long {
        return when (this) {
            is Number -> this.toLong()
            is String -> this.toLongOrNull() ?: 0L
            else -> 0L
        }
    }

    /**
     * Like number(), but returns null for null, for non-numeric types and for unparsable strings,
     * so callers can tell an absent value from zero.
     */
    private fun Any?.doubleOrNull(): Double? {
        return when (this) {
            is Number -> this.toDouble()
            is String -> this.toDoubleOrNull()
            else -> null
        }
    }
}

/*
 * Learns domains from natural DNS events into a JSON file under the app's files directory, and
 * after each TUN session starts it replays a synthetic A query for each stored domain through
 * XrayDnsWarmupClient on a background thread. initialize loads the store and sets the context;
 * until it runs, onNaturalDomain and onBlockedDomain return without effect. onTunStarted clears
 * the per-session sets, freezes a snapshot of the stored domains and starts the worker, while
 * onTunStopped ends the session. Store changes, file writes and session changes happen under one
 * lock. The worker reads the shared concurrent sets without it and stops once the session
 * generation it captured is no longer current.
 */
package com.taldelor.app

import android.content.Context
import android.util.Log
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.regex.Pattern

object DnsCacheWarmup {
    private const val TAG = "DnsCacheWarmup"
    private const val STORE_FILE = "dns_warmup_domains.json"

    /** Delay after the TUN session starts before the warm-up queries begin. */
    const val START_DELAY_MS = 60_000L
    /**
     * Slice length for session-aware sleeps and the polling interval while the VPN service is
     * down, so a stopped session is noticed within about 250 ms.
     */
    private const val CORE_WAIT_MS = 250L
    private const val BETWEEN_QUERIES_MS = 50L
    private const val RETRY_DELAY_MS = 1_000L
    private const val MAX_ATTEMPTS_PER_DOMAIN = 3
    /**
     * Portioning applies only when the snapshot has more than PORTION_THRESHOLD domains; with 120
     * domains the worker pauses 5 s after items 50 and 100 but not after 120, because nothing
     * follows it.
     */
    private const val PORTION_SIZE = 50
    private const val PORTION_PAUSE_MS = 5_000L
    const val PORTION_THRESHOLD = 100

    /**
     * Records are mutated in place by onNaturalDomain under the lock; loaded records always get
     * hits of at least 1.
     */
    data class DomainRecord(
        val domain: String,
        var firstSeenMs: Long,
        var lastSeenMs: Long,
        var hits: Long,
    )

    /**
     * Guards the store map together with its file, the first load and every session start or stop,
     * so these never interleave.
     */
    private val lock = Any()
    /**
     * Set once by ensureLoaded, even when reading the file fails, so a broken file is not reread
     * on every call.
     */
    private val loaded = AtomicBoolean(false)

    @Volatile
    private var appContext: Context? = null

    /** Persistent domains; the warm-up snapshot is taken from these. */
    private val persistentDomains = ConcurrentHashMap<String, DomainRecord>()

    /**
     * Domain seen as a natural DNS event in the current TUN session.
     * The warm-up worker must not send a synthetic query for these domains.
     */
    private val naturalResolved: MutableSet<String> = Collections.newSetFromMap(ConcurrentHashMap<String, Boolean>())

    /**
     * Domains reported as blocked in the current TUN session.
     * The warm-up worker must not query these domains.
     */
    private val blockedForCurrentTun: MutableSet<String> = Collections.newSetFromMap(ConcurrentHashMap<String, Boolean>())

    /**
     * Domains for which a synthetic query is currently being sent.
     * Because the DNS path passes through Xray and may lead to a TUN event,
     * these domains must not be added to the persistent store.
     */
    private val warmupInFlight: MutableSet<String> = Collections.newSetFromMap(ConcurrentHashMap<String, Boolean>())

    @Volatile
    private var tunSessionActive: Boolean = false

    /**
     * Incremented by both onTunStarted and onTunStopped; the worker keeps the value it started
     * with and quits once it differs.
     */
    @Volatile
    private var sessionGeneration: Long = 0L

    @Volatile
    private var workerThread: Thread? = null

    /**
     * Replaced as a whole list and never mutated, so readers outside the lock see either the old
     * or the new snapshot.
     */
    @Volatile
    private var warmupSnapshot: List<String> = emptyList()

    @JvmStatic
    fun initialize(context: Context) {
        // Set before loading, since onNaturalDomain and onBlockedDomain do nothing while it is
        // null.
        appContext = context.applicationContext
        ensureLoaded(context.applicationContext)
    }

    /**
     * Both checks are needed: a stop clears the flag, and a quick stop-then-start leaves the flag
     * true but changes the generation.
     */
    private fun isCurrentSession(generation: Long): Boolean =
        tunSessionActive && sessionGeneration == generation

    private fun normalizeDomain(domain: String): String {
        val d = domain.trim().trimEnd('.').lowercase()
        if (d.isEmpty() || d.length > 253) return ""
        if (Pattern.compile("^\\d{1,3}(\\.\\d{1,3}){3}$").matcher(d).matches()) return ""
        if (d.isBlank()) return ""
        val labels = d.split('.')
        if (labels.isEmpty()) return d
        for (label in labels) {
            if (label.isEmpty() || label.length > 63) return ""
            for (ch in label) {
                // isLetterOrDigit accepts Unicode letters, so internationalized names in native
                // script pass as well as ASCII ones.
                if (!ch.isLetterOrDigit() && ch != '-' && ch != '_') return ""
            }
        }
        return d
    }

    /**
     * Double-checked: the fast path skips the lock, and the second check inside stops two threads
     * from loading twice.
     */
    private fun ensureLoaded(context: Context) {
        if (loaded.get()) return
        synchronized(lock) {
            if (loaded.get()) return
            val file = storeFile(context)
            if (file.isFile) {
                try {
                    val text = file.readText(Charsets.UTF_8)
                    val root = JSONObject(text)
                    val arr = root.optJSONArray("domains") ?: JSONArray()
                    for (i in 0 until arr.length()) {
                        val obj = arr.optJSONObject(i) ?: continue
                        val d = normalizeDomain(obj.optString("domain", ""))
                        if (d.isEmpty()) continue
                        val firstSeen = obj.optLong("firstSeenMs", 0L)
                        val lastSeen = obj.optLong("lastSeenMs", 0L)
                        // Missing timestamps load as 0 and a missing or non-positive hit count
                        // becomes 1.
                        val hits = obj.optLong("hits", 1L)
                        persistentDomains[d] = DomainRecord(
                            domain = d,
                            firstSeenMs = firstSeen,
                            lastSeenMs = lastSeen,
                            hits = if (hits >= 1L) hits else 1L,
                        )
                    }
                } catch (e: Exception) {
                    Log.w(TAG, "Persistent store load failed: ${e.message}")
                }
            }
            loaded.set(true)
            Log.i(TAG, "Persistent domain store loaded: ${persistentDomains.size}")
        }
    }

    private fun storeFile(context: Context): File {
        val dir = File(context.filesDir, "dns-warmup")
        return File(dir, STORE_FILE)
    }

    /**
     * Callers hold the lock; the new content is written to a temporary file first, and the old
     * store is deleted only after that write succeeds.
     */
    private fun saveLocked(context: Context) {
        try {
            val dir = File(context.filesDir, "dns-warmup")
            if (!dir.exists() && !dir.mkdirs()) {
                Log.w(TAG, "Cannot create persistent store directory")
                return
            }
            val target = File(dir, STORE_FILE)
            val tmp = File(dir, "$STORE_FILE.tmp")
            val arr = JSONArray()
            // Sorting by domain makes the file content independent of hash-map iteration order.
            for (r in persistentDomains.values.sortedBy { it.domain }) {
                val obj = JSONObject()
                obj.put("domain", r.domain)
                obj.put("firstSeenMs", r.firstSeenMs)
                obj.put("lastSeenMs", r.lastSeenMs)
                obj.put("hits", r.hits)
                arr.put(obj)
            }
            val root = JSONObject()
            root.put("version", 1)
            root.put("domains", arr)
            tmp.writeText(root.toString(), Charsets.UTF_8)
            if (target.exists() && !target.delete()) {
                Log.w(TAG, "Cannot replace persistent store")
                tmp.delete()
                return
            }
            if (!tmp.renameTo(target)) {
                Log.w(TAG, "Cannot install persistent store")
                tmp.delete()
            }
        } catch (e: Exception) {
            Log.w(TAG, "Persistent store save failed: ${e.message}")
        }
    }

    /**
     * A new domain gets a record with hits 1 and is saved at once; a known one only has lastSeenMs
     * and hits updated in memory.
     */
    @JvmStatic
    fun onNaturalDomain(domain: String) {
        val ctx = appContext ?: return
        val d = normalizeDomain(domain)
        if (d.isEmpty()) return
        // DNS traffic of our own warm-up query flows through Xray and can be seen by TUN.
        // Do not add the warm-up domain itself to the persistent store.
        if (warmupInFlight.contains(d)) return

        val now = System.currentTimeMillis()
        synchronized(lock) {
            // Re-check after the lock: the warm-up query may have become active
            // before the lock was acquired.
            if (warmupInFlight.contains(d)) return
            ensureLoaded(ctx)
            val existing = persistentDomains[d]
            if (existing == null) {
                persistentDomains[d] = DomainRecord(
                    domain = d,
                    firstSeenMs = now,
                    lastSeenMs = now,
                    hits = 1L,
                )
                Log.i(TAG, "Learned natural domain: $d; persistent=${persistentDomains.size}")
            } else {
                existing.lastSeenMs = now
                existing.hits++
            }
            // Only during a session does this mark the domain as already resolved, so the worker
            // skips it.
            if (tunSessionActive) {
                naturalResolved.add(d)
            }
            // Hit counts of known domains reach disk only with the next save caused by a new or
            // removed domain.
            if (existing == null) {
                saveLocked(ctx)
            }
        }
    }

    /**
     * The snapshot is taken here, so domains learned later in this session are warmed only in the
     * next one.
     */
    @JvmStatic
    fun onTunStarted(context: Context) {
        synchronized(lock) {
            ensureLoaded(context.applicationContext)
            naturalResolved.clear()
            warmupInFlight.clear()
            blockedForCurrentTun.clear()
            val snapshot = persistentDomains.keys.toList()
            warmupSnapshot = snapshot
            tunSessionActive = true
            // The new generation is captured inside the lock and handed to the worker, tying it to
            // exactly this start.
            sessionGeneration++
            val generation = sessionGeneration
            val mode = if (snapshot.size > PORTION_THRESHOLD) "portioned" else "continuous"
            Log.i(TAG, "TUN session started: persistent=${persistentDomains.size}, snapshot=${snapshot.size}, mode=$mode")
            startWorker(generation)
        }
    }

    /**
     * The generation bump cancels the worker even if the interrupt arrives while it is not
     * sleeping; the persistent store is kept.
     */
    @JvmStatic
    fun onTunStopped() {
        synchronized(lock) {
            tunSessionActive = false
            sessionGeneration++
            workerThread?.interrupt()
            workerThread = null
            warmupInFlight.clear()
            naturalResolved.clear()
            blockedForCurrentTun.clear()
            warmupSnapshot = emptyList()
            Log.i(TAG, "TUN session stopped")
        }
    }

    @JvmStatic
    fun wasNaturallyResolved(domain: String): Boolean {
        val d = normalizeDomain(domain)
        if (d.isEmpty()) return false
        return naturalResolved.contains(d)
    }

    /**
     * The domain is removed from the store permanently, but it stays in the current snapshot, so
     * the worker relies on blockedForCurrentTun to skip it.
     */
    @JvmStatic
    fun onBlockedDomain(domain: String) {
        val ctx = appContext ?: return
        val d = normalizeDomain(domain)
        if (d.isEmpty()) return
        synchronized(lock) {
            ensureLoaded(ctx)
            // Outside a session nothing is marked, because onTunStarted clears this set anyway.
            if (tunSessionActive) {
                blockedForCurrentTun.add(d)
            }
            naturalResolved.remove(d)
            val removed = persistentDomains.remove(d)
            if (removed != null) {
                saveLocked(ctx)
                Log.i(TAG, "Removed blocked domain from warm-up cache: $d; persistent=${persistentDomains.size}")
            }
        }
    }

    /**
     * Returns a copy so callers cannot hold the live reference.
     */
    @JvmStatic
    fun currentSnapshot(): List<String> = warmupSnapshot.toList()

    @JvmStatic
    fun snapshotDomainCount(): Int = warmupSnapshot.size

    @JvmStatic
    fun persistentDomainCount(): Int = persistentDomains.size

    @JvmStatic
    fun isTunSessionActive(): Boolean = tunSessionActive

    /**
     * Uses the same size rule the worker applies after its start delay.
     */
    @JvmStatic
    fun shouldUsePortions(): Boolean = warmupSnapshot.size > PORTION_THRESHOLD

    /**
     * Sleeps in slices of at most CORE_WAIT_MS, checking the session before each; 1000 ms becomes
     * four 250 ms sleeps. Returns false as soon as the session ends, and Thread.sleep throws
     * InterruptedException if the worker is interrupted.
     */
    private fun sleepSessionAware(generation: Long, millis: Long): Boolean {
        var remaining = millis
        while (remaining > 0L) {
            if (!isCurrentSession(generation)) return false
            val slice = minOf(CORE_WAIT_MS, remaining)
            Thread.sleep(slice)
            remaining -= slice
        }
        return isCurrentSession(generation)
    }

    /**
     * Returns whether the worker may continue. With portioned=true, completed=50, total=120 and
     * portionCompleted=50 it waits PORTION_PAUSE_MS; otherwise it waits BETWEEN_QUERIES_MS.
     */
    private fun afterCompletedItem(
        generation: Long,
        portioned: Boolean,
        completed: Int,
        total: Int,
        portionCompleted: Int,
    ): Boolean {
        if (!isCurrentSession(generation)) return false
        if (portioned && portionCompleted >= PORTION_SIZE && completed < total) {
            Log.i(TAG, "Warm-up portion complete: index=$completed/$total, pause=${PORTION_PAUSE_MS}ms")
            return sleepSessionAware(generation, PORTION_PAUSE_MS)
        }
        return sleepSessionAware(generation, BETWEEN_QUERIES_MS)
    }

    /**
     * Interrupts the previous worker, then runs a daemon thread that waits START_DELAY_MS, walks
     * the snapshot once by index and exits on session change, interrupt or completion.
     */
    private fun startWorker(generation: Long) {
        workerThread?.interrupt()
        val t = Thread(
            {
                try {
                    Log.i(TAG, "Warm-up scheduled: delay=${START_DELAY_MS}ms, snapshot=${warmupSnapshot.size}")
                    if (!sleepSessionAware(generation, START_DELAY_MS)) {
                        Log.i(TAG, "Warm-up cancelled during delay")
                        return@Thread
                    }
                    if (!isCurrentSession(generation)) {
                        Log.i(TAG, "Warm-up cancelled before start")
                        return@Thread
                    }

                    // Read again after the delay; a later start would have replaced the worker's
                    // generation, so this is this session's list.
                    val domains = warmupSnapshot.toList()
                    val portioned = domains.size > PORTION_THRESHOLD
                    val mode = if (portioned) "portioned" else "continuous"
                    Log.i(TAG, "Warm-up eligible: snapshot=${domains.size}, mode=$mode")

                    if (domains.isEmpty()) {
                        Log.i(TAG, "Warm-up complete: empty snapshot")
                        return@Thread
                    }

                    // Items completed in the current portion; reset after each portion pause.
                    var portionCompleted = 0
                    var index = 0
                    var success = 0
                    var skipped = 0
                    var retries = 0
                    var failedIndex = -1
                    var failedAttempts = 0
                    var coreWaitLogged = false
                    while (index < domains.size) {
                        if (!isCurrentSession(generation)) {
                            Log.i(TAG, "Warm-up cancelled: index=$index/${domains.size}, warmed=$success, skipped=$skipped, retries=$retries")
                            return@Thread
                        }
                        // While the VPN service is down the index does not advance; the pause is
                        // logged once, and the loop top keeps checking the session.
                        if (!VpnForegroundService.isRunning()) {
                            if (!coreWaitLogged) {
                                Log.i(TAG, "Warm-up paused: index=$index/${domains.size}")
                                coreWaitLogged = true
                            }
                            Thread.sleep(CORE_WAIT_MS)
                            continue
                        }
                        if (coreWaitLogged) {
                            Log.i(TAG, "Warm-up resumed: index=$index/${domains.size}")
                            coreWaitLogged = false
                        }

                        val d = domains[index]
                        if (blockedForCurrentTun.contains(d)) {
                            skipped++
                            index++
                            portionCompleted++
                            Log.i(TAG, "Warm-up skip blocked: index=$index/${domains.size}, domain=$d")
                            if (!afterCompletedItem(generation, portioned, index, domains.size, portionCompleted)) return@Thread
                            // The counter is reset only when afterCompletedItem just took the
                            // portion pause, using the same condition, so pauses fall every
                            // PORTION_SIZE items.
                            if (portioned && portionCompleted >= PORTION_SIZE && index < domains.size) {
                                portionCompleted = 0
                            }
                            continue
                        }
                        // A domain whose queries failed MAX_ATTEMPTS_PER_DOMAIN times is given up
                        // the same way.
                        if (wasNaturallyResolved(d) || (failedIndex == index && failedAttempts >= MAX_ATTEMPTS_PER_DOMAIN)) {
                            skipped++
                            index++
                            portionCompleted++
                            if (!afterCompletedItem(generation, portioned, index, domains.size, portionCompleted)) return@Thread
                            if (portioned && portionCompleted >= PORTION_SIZE && index < domains.size) {
                                portionCompleted = 0
                            }
                            continue
                        }

                        // Marked before the query so the DNS event it causes through Xray is not
                        // learned; the finally block unmarks it even if the query throws.
                        warmupInFlight.add(d)
                        val attempt = try {
                            XrayDnsWarmupClient.queryA(d)
                        } finally {
                            warmupInFlight.remove(d)
                        }
                        if (!isCurrentSession(generation)) {
                            Log.i(TAG, "Warm-up cancelled after query: index=$index/${domains.size}")
                            return@Thread
                        }
                        // A query cut off by the service stopping is repeated on the same index
                        // without counting as a failed attempt.
                        if (!VpnForegroundService.isRunning()) {
                            retries++
                            Log.i(TAG, "Warm-up query interrupted: domain=$d, status=${attempt.status}, retry=same-index")
                            continue
                        }
                        // Only a completed attempt counts as warmed; anything else falls through
                        // to the retry path.
                        if (attempt.completed) {
                            success++
                            index++
                            Log.i(TAG, "Warm-up OK: index=$index/${domains.size}, domain=$d, status=${attempt.status}, rcode=${attempt.rcode}, answers=${attempt.answerCount}, elapsed=${attempt.elapsedMs}ms")
                            portionCompleted++
                            if (!afterCompletedItem(generation, portioned, index, domains.size, portionCompleted)) return@Thread
                            if (portioned && portionCompleted >= PORTION_SIZE && index < domains.size) {
                                portionCompleted = 0
                            }
                            continue
                        }

                        retries++
                        Log.w(TAG, "Warm-up retry: index=${index + 1}/${domains.size}, domain=$d, status=${attempt.status}, rcode=${attempt.rcode}, elapsed=${attempt.elapsedMs}ms, message=${attempt.message ?: "-"}")
                        // A failed query is retried on the same index after RETRY_DELAY_MS, up to
                        // MAX_ATTEMPTS_PER_DOMAIN attempts; then the skip above gives the domain up
                        // so the rest of the snapshot is still warmed.
                        failedAttempts = if (failedIndex == index) failedAttempts + 1 else 1
                        failedIndex = index
                        if (failedAttempts >= MAX_ATTEMPTS_PER_DOMAIN) continue
                        if (!sleepSessionAware(generation, RETRY_DELAY_MS)) return@Thread
                    }
                    Log.i(TAG, "Warm-up complete: total=${domains.size}, warmed=$success, skipped=$skipped, retries=$retries")
                } catch (_: InterruptedException) {
                    Log.i(TAG, "Warm-up interrupted")
                } catch (e: Exception) {
                    Log.w(TAG, "Warm-up failed safely: ${e.javaClass.simpleName}: ${e.message}")
                } finally {
                    // Clears the shared in-flight set so no domain stays excluded from learning
                    // after the worker ends.
                    warmupInFlight.clear()
                }
            },
            "DnsCacheWarmup",
        )
        // Daemon, so the worker never keeps the process alive on its own.
        t.isDaemon = true
        t.start()
        // Assigned after start, inside the caller's lock, so onTunStopped can interrupt it.
        workerThread = t
    }
}

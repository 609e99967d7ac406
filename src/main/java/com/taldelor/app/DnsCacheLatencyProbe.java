/*
 * Measures DNS lookup latency for domains reported as cache hits, using a two-step handshake.
 * onObservedCacheHit throttles requests and starts one daemon worker, which publishes the domain
 * in activeDomain and sends an A query through XrayDnsWarmupClient. onCacheHitObserved sets
 * activeHitConfirmed when it receives that same domain within the confirmation window. Only
 * queries that complete and are confirmed add to the running sum and sample count.
 * averageHitLatencyMs, lastHitLatencyMs and sampleCount read those totals, and reset clears them.
 */
package com.taldelor.app;

import kotlin.text.StringsKt;

import android.os.SystemClock;
import android.util.Log;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

public final class DnsCacheLatencyProbe {
    private DnsCacheLatencyProbe() {
        super();
    }

    private static volatile Double lastHitLatencyMs;
    /**
     * Elapsed-realtime stamp of the last scheduled probe; it drives both the 10 s throttle and the
     * start of the 5 s confirmation window.
     */
    private static volatile long lastProbeStartedMs;
    private static volatile boolean activeHitConfirmed;
    private static volatile String activeDomain;

    public static final DnsCacheLatencyProbe INSTANCE = new DnsCacheLatencyProbe();

    private static final String TAG = "DnsCacheLatencyProbe";

    private static final long MIN_PROBE_INTERVAL_MS = 10_000L;

    private static final long HIT_CONFIRM_TIMEOUT_MS = 5_000L;

    /**
     * True from the moment a probe is scheduled until runProbe's finally block, so at most one
     * worker runs at a time.
     */
    private static final AtomicBoolean workerRunning = new AtomicBoolean(false);

    private static final AtomicLong totalSamples = new AtomicLong(0L);

    private static volatile double totalHitLatencyMs = 0.0;

    /**
     * Example: samples summing to 30.0 ms over 3 samples give 10.0; with no samples the result is
     * null instead of a division by zero.
     */
    public static Double averageHitLatencyMs() {
        synchronized (INSTANCE) {
            long samples = totalSamples.get();
            if (samples > 0L) {
                return totalHitLatencyMs / samples;
            }
            return null;
        }
    }

    public static Double lastHitLatencyMs() {
        return lastHitLatencyMs;
    }

    public static long sampleCount() {
        return totalSamples.get();
    }

    public static boolean isProbeDomain(String raw) {
        raw.getClass();
        String domain = DnsCacheLatencyProbe.INSTANCE.normalizeDomain(raw);
        if (domain == null) {
            return false;
        }
        return domain.equals(activeDomain);
    }

    public static void onCacheHitObserved(String raw) {
        raw.getClass();
        try {
            String domain = DnsCacheLatencyProbe.INSTANCE.normalizeDomain(raw);
            if (domain == null) {
                return;
            }
            String currentDomain = activeDomain;
            if (currentDomain == null || !domain.equals(currentDomain)) {
                return;
            }
            long elapsed = SystemClock.elapsedRealtime() - lastProbeStartedMs;
            // A report more than 5000 ms after scheduling, or one with a negative difference, does
            // not confirm the probe.
            if (elapsed >= 0L && elapsed <= HIT_CONFIRM_TIMEOUT_MS) {
                activeHitConfirmed = true;
            }
        } catch (Exception e) {
            Log.w(TAG, "HIT confirmation failed: " + e.getMessage());
        }
    }

    public static void onObservedCacheHit(String raw) {
        raw.getClass();
        try {
            String domain = DnsCacheLatencyProbe.INSTANCE.normalizeDomain(raw);
            if (domain == null) {
                return;
            }
            long now = SystemClock.elapsedRealtime();
            // Throttle: if a probe was scheduled at 20000 ms, a hit at 25000 ms is dropped because
            // only 5000 of the required 10000 ms have passed.
            if (workerRunning.get() || now - lastProbeStartedMs < MIN_PROBE_INTERVAL_MS) {
                return;
            }
            // Two callers can both pass the unlocked check; the compare-and-set lets only one of
            // them start a worker.
            if (!workerRunning.compareAndSet(false, true)) {
                return;
            }
            lastProbeStartedMs = now;
            Thread worker = new Thread(
                    new Runnable() {
                        @Override
                        public final void run() {
                            runProbeOnWorker(domain);
                        }
                    },
                    TAG);
            worker.setDaemon(true);
            worker.start();
        } catch (Exception e) {
            Log.w(TAG, "Failed to schedule probe: " + e.getMessage());
            // Releases the flag if creating or starting the thread fails, otherwise no later probe
            // could be scheduled.
            workerRunning.set(false);
        }
    }

    public static void reset() {
        synchronized (INSTANCE) {
            totalSamples.set(0L);
            totalHitLatencyMs = 0.0;
            lastHitLatencyMs = null;
        }
    }

    private static final void runProbeOnWorker(String domain) {
        INSTANCE.runProbe(domain);
    }

    private final void runProbe(String domain) {
        XrayDnsWarmupClient.Result result;
        long confirmDeadline;
        try {
            // Published before the query so a confirmation that arrives during it is matched; the
            // flag is cleared in case an old value was left set.
            activeDomain = domain;
            activeHitConfirmed = false;
            result = XrayDnsWarmupClient.INSTANCE.queryA(domain);
            if (result.getCompleted() && !activeHitConfirmed) {
                // Give the cache-hit callback a short moment to arrive
                confirmDeadline = SystemClock.elapsedRealtime() + 250L;
                while (!activeHitConfirmed && SystemClock.elapsedRealtime() < confirmDeadline) {
                    Thread.sleep(10);
                }
            }
            // An incomplete query, or a completed one without confirmation, is only logged and
            // adds no sample.
            if (result.getCompleted() && activeHitConfirmed) {
                double elapsed = result.getElapsedMs();
                synchronized (this) {
                    totalHitLatencyMs += elapsed;
                    totalSamples.incrementAndGet();
                    lastHitLatencyMs = elapsed;
                }
                Log.i(TAG, "HIT sample domain=" + domain + " latency=" + formatMs(Double.valueOf(elapsed)) + " samples=" + totalSamples.get() + " avg=" + formatMs(averageHitLatencyMs()));
            } else {
                Log.d(TAG, "Probe ignored domain=" + domain + " status=" + result.getStatus() + " elapsed=" + result.getElapsedMs() + "ms hitConfirmed=" + activeHitConfirmed);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            Log.w(TAG, "Probe failed for " + domain + ": " + e.getMessage());
        } finally {
            // Runs on every exit, including failures, so the shared state is cleared and the next
            // probe can be scheduled.
            activeDomain = null;
            activeHitConfirmed = false;
            workerRunning.set(false);
        }
    }

    private final String formatMs(Double value) {
        if (value == null) {
            return "-";
        }
        return String.format("%.2fms", value);
    }

    /**
     * Trims whitespace, strips trailing dots and lowercases with Locale.ROOT, so ' Foo.Bar. '
     * becomes 'foo.bar'; an empty result or one longer than 253 characters gives null, which every
     * caller treats as ignore.
     */
    private final String normalizeDomain(String domain) {
        String trimmed = StringsKt.trim(domain).toString();
        String filtered = StringsKt.trimEnd(trimmed, '.').toLowerCase(Locale.ROOT);
        if (filtered.length() == 0 || filtered.length() > 253) {
            return null;
        }
        return filtered;
    }
}

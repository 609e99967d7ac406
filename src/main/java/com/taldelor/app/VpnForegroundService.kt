/*
 * Runs the VPN as a foreground VpnService. It builds the TUN, writes the hev-socks5-tunnel config
 * pointing at the core's SOCKS port, and starts the Xray core from the saved config on the TUN's
 * descriptor. Lifecycle events queue numbered ServiceActionRunnable steps on a single-thread
 * worker, and @JvmStatic bridge methods expose the private start, stop and recovery methods to
 * callers outside the class. Each core start raises coreGeneration so that older callbacks can be
 * told apart, and the AtomicBoolean flags keep starts, reconnects, restarts and stops from
 * overlapping. Two daemon threads run beside the worker: one samples tunnel traffic and spots a
 * core that stopped, and the other tails the core's log into the companion's blocked-domain table.
 */
package com.taldelor.app

import android.app.Notification
import android.app.NotificationManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Uri
import android.net.VpnService
import android.os.ParcelFileDescriptor
import android.os.PowerManager
import android.provider.Settings
import android.text.format.Formatter
import android.util.Log
import java.io.File
import java.io.RandomAccessFile
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import libv2ray.CoreCallbackHandler
import libv2ray.CoreController
import libv2ray.Libv2ray
import libv2ray.ProcessFinder

/**
 * Runs the VPN: the TUN, the hev-socks5-tunnel on it and the Xray core behind the SOCKS inbound.
 * Every step runs on [worker], one at a time, as a ServiceActionRunnable.
 */
class VpnForegroundService : VpnService() {
    /**
     * Raised on every runCore and on every stopVpn; each callback object is given the value that
     * was current when it was made.
     */
    @Volatile var coreGeneration = 0L
        private set
    /**
     * Set by startVpn and runCore, and cleared on failed starts and by stopVpn; trafficLoop reads
     * it as "core being changed".
     */
    val isStarting = AtomicBoolean(false)
    val isReconnecting = AtomicBoolean(false)
    val isStopping = AtomicBoolean(false)
    val isRestarting = AtomicBoolean(false)
    @Volatile var hevRunning = false
    /**
     * Written only by establishTun and cleared only by closeTun; restart() and the recovery paths
     * check it to tell whether a TUN is up.
     */
    @Volatile var tunFd: ParcelFileDescriptor? = null
        private set
    @Volatile var worker: ExecutorService? = null
        private set
    /**
     * A budget shared by recoverTransport and autoReconnect; once it passes MAX_RECONNECT_ATTEMPTS
     * they queue step 5 instead of retrying.
     */
    @Volatile var reconnectAttempts = 0
    @Volatile var wasConnected = true
    @Volatile var isVpnEstablishing = false
        private set
    @Volatile var dnsWarmupTunSessionActive = false

    /**
     * stopCore and trafficLoop set this to null before acting, so neither acts twice on the same
     * controller.
     */
    @Volatile private var core: CoreController? = null
    @Volatile private var statusText = "Подключение…"
    /**
     * stopSelf(lastStartId) stops the service only if no newer start command has arrived since.
     */
    @Volatile private var lastStartId = 0
    /**
     * Byte offset in the core's log up to which complete lines have been handled.
     */
    @Volatile private var logPosition = 0L
    private var channelId = ""
    private var counterThread: Thread? = null
    private var trafficThread: Thread? = null
    private var networkCallback: ServiceNetworkCallback? = null
    private var wakeLock: PowerManager.WakeLock? = null
    private val hevConfigFile get() = File(filesDir, "hev-socks5-tunnel.yaml")

    /**
     * instance is published so that the companion's restart and the blocked-counter loop can find
     * the service; the channel must exist before onStartCommand posts the foreground notification.
     */
    override fun onCreate() {
        super.onCreate()
        instance = this
        val channel = ApiCompat.createVpnChannel()
        ApiCompat.hideBadge(channel)
        channelId = channel.id
        getSystemService(NotificationManager::class.java)!!.createNotificationChannel(channel)
        worker = Executors.newSingleThreadExecutor(ForegroundThreadFactory())
    }

    /**
     * startForeground runs for every command, stop included, before any work is queued. A null
     * intent from a sticky restart is queued as step 2, like any action other than STOP.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        lastStartId = startId
        startForeground(NOTIFICATION_ID, buildNotification())
        worker?.execute(ServiceActionRunnable(if (intent?.action == ACTION_STOP) 1 else 2, this))
        return START_STICKY
    }

    /**
     * When onDestroy has already dropped the worker, revoke runs right away on the calling thread.
     */
    override fun onRevoke() {
        worker?.execute(ServiceActionRunnable(4, this)) ?: revoke()
    }

    /**
     * shutdown lets already queued steps finish but accepts no new ones; a TUN that is still open
     * is torn down here directly.
     */
    override fun onDestroy() {
        worker?.shutdown()
        worker = null
        if (tunFd != null) stopVpn()
        if (instance === this) instance = null
        super.onDestroy()
    }

    private fun startVpn() {
        // Returns at once when a VPN is already running on a TUN or when another start holds
        // isStarting; otherwise the compareAndSet claims the start.
        if ((isRunning && tunFd != null) || !isStarting.compareAndSet(false, true)) return
        // Clearing isStopping re-arms stopVpn, which acts only when it can flip this flag from
        // false to true.
        isStopping.set(false)
        DnsCacheWarmup.initialize(this)
        CustomDatDiagnostics.INSTANCE.log(this)
        // When no TUN can be built, the start flag is released and step 6 is queued.
        if (!establishTun()) {
            isStarting.set(false)
            worker?.execute(ServiceActionRunnable(6, this))
            return
        }
        startOnTun()
    }

    private fun establishTun(): Boolean {
        isVpnEstablishing = true
        try {
            val builder = Builder().addAddress(TUN_ADDRESS, 24).addRoute("0.0.0.0", 0).setMtu(MTU)
            VpnDns.INSTANCE.applyXrayDns(builder)
            // This app's own traffic (the core's outbound connections) stays out of the tunnel.
            try {
                builder.addDisallowedApplication(packageName)
            } catch (e: PackageManager.NameNotFoundException) {
                Log.w(TAG, "addDisallowedApplication: ${e.message}")
            }
            // establish() returns null when the app lacks VPN consent; tunFd then stays null and
            // the method reports false.
            tunFd = builder.establish()
        } catch (e: Exception) {
            Log.e(TAG, "TUN establish failed", e)
        } finally {
            isVpnEstablishing = false
        }
        return tunFd != null
    }

    private fun startOnTun() {
        try {
            hevConfigFile.writeText(
                "tunnel:\n  mtu: $MTU\nsocks5:\n  port: 10808\n  address: 127.0.0.1\n  udp: 'udp'\n"
            )
            runCore({ StartVpnInternalCallback(it, this, hevConfigFile) }, StartVpnInternalProcessFinder())
        } catch (e: Exception) {
            // A failed start releases isStarting and queues step 3.
            Log.e(TAG, "core start failed", e)
            isStarting.set(false)
            worker?.execute(ServiceActionRunnable(3, this))
        }
    }

    /** A new generation makes every callback of the core it replaces stale. */
    private fun runCore(callback: (Long) -> CoreCallbackHandler, finder: ProcessFinder) {
        // The number is raised before the old core stops, so late callbacks from the old core
        // already carry a stale value; for example, callbacks built with 3 no longer match once 4
        // is current.
        val generation = ++coreGeneration
        stopCore()
        // isStarting stays set through startLoop so that trafficLoop does not take a starting core
        // for a dead one.
        isStarting.set(true)
        val controller = Libv2ray.newCoreController(callback(generation), finder)
        core = controller
        // The core reads the config that saveSubscription wrote, together with the TUN descriptor;
        // tunFd!! throws if the TUN has been closed, and every caller catches that.
        controller.startLoop(File(filesDir, CONFIG).readText(), tunFd!!.fd)
    }

    /**
     * core is set to null before stopLoop, and a failing stopLoop is only logged.
     */
    private fun stopCore() {
        val controller = core ?: return
        core = null
        try {
            controller.stopLoop()
        } catch (e: Exception) {
            Log.w(TAG, "stopLoop: ${e.message}")
        }
    }

    /** The core could not start: start it again on the same TUN while attempts remain. */
    private fun recoverTransport() {
        // Does nothing once a stop has begun.
        if (isStopping.get()) return
        // The count is raised before the check, so with the limit 5 the sixth call queues step 5
        // and starts no core.
        if (++reconnectAttempts > MAX_RECONNECT_ATTEMPTS) {
            worker?.execute(ServiceActionRunnable(5, this))
            return
        }
        // The pause blocks the worker, so every step queued behind it waits one second too.
        Thread.sleep(1000)
        if (tunFd == null) worker?.execute(ServiceActionRunnable(6, this)) else startOnTun()
    }

    /** One more try at the TUN; consent withdrawn means the VPN was revoked. */
    private fun reestablishTun() {
        if (isStopping.get()) return
        // prepare returns an Intent when consent is needed again; step 0 is then queued instead of
        // a new TUN.
        if (prepare(this) != null) {
            worker?.execute(ServiceActionRunnable(0, this))
            return
        }
        Thread.sleep(1000)
        // The old TUN is closed before a new one is built, so the two never exist together; if the
        // new one fails, the whole VPN stops.
        closeTun()
        if (establishTun()) startOnTun() else stopVpn()
    }

    fun autoReconnect() {
        // Skipped during a stop or a restart; the compareAndSet lets only one reconnect run at a
        // time, and the finally block always releases it.
        if (isStopping.get() || isRestarting.get() || !isReconnecting.compareAndSet(false, true)) return
        try {
            // The same attempt budget as recoverTransport: the sixth call in a row queues step 5.
            if (++reconnectAttempts > MAX_RECONNECT_ATTEMPTS) {
                worker?.execute(ServiceActionRunnable(5, this))
            } else if (tunFd == null) {
                worker?.execute(ServiceActionRunnable(6, this))
            } else {
                Log.i(TAG, "autoReconnect attempt $reconnectAttempts")
                runCore({ AutoReconnectCoreCallback(it, this, hevConfigFile) }, AutoReconnectProcessFinder())
            }
        } catch (e: Exception) {
            Log.e(TAG, "autoReconnect failed", e)
            worker?.execute(ServiceActionRunnable(3, this))
        } finally {
            isReconnecting.set(false)
        }
    }

    /**
     * A second caller during a restart gets false at once. The result is isRunning after the latch
     * handed to ReplaceXrayCoreCallback is counted down or the 10 s wait runs out, whichever comes
     * first.
     */
    private fun replaceCore(): Boolean {
        if (!isRestarting.compareAndSet(false, true)) return false
        try {
            val started = CountDownLatch(1)
            runCore({ ReplaceXrayCoreCallback(it, this, started) }, ReplaceXrayCoreProcessFinder())
            started.await(RESTART_WAIT_MS, TimeUnit.MILLISECONDS)
            return isRunning
        } catch (e: Exception) {
            Log.e(TAG, "core replacement failed", e)
            worker?.execute(ServiceActionRunnable(3, this))
            return false
        } finally {
            isRestarting.set(false)
        }
    }

    private fun stopVpn() {
        // The compareAndSet turns repeated calls into no-ops until startVpn clears isStopping;
        // raising coreGeneration first makes the current core's callbacks stale before anything is
        // torn down.
        if (!isStopping.compareAndSet(false, true)) return
        isRunning = false
        coreGeneration++
        counterThread?.interrupt()
        counterThread = null
        trafficThread?.interrupt()
        trafficThread = null
        stopCore()
        // The tunnel is stopped only when it was marked as running, and it is stopped before the
        // TUN closes.
        if (hevRunning) HevTunnelNative.INSTANCE.stop()
        hevRunning = false
        closeTun()
        DnsCacheWarmup.onTunStopped()
        dnsWarmupTunSessionActive = false
        networkCallback?.let {
            try {
                getSystemService(ConnectivityManager::class.java)!!.unregisterNetworkCallback(it)
            } catch (e: Exception) {
                Log.w(TAG, "unregisterNetworkCallback: ${e.message}")
            }
        }
        networkCallback = null
        // Released only if held; being non-counted, one release drops it.
        wakeLock?.let { if (it.isHeld) it.release() }
        wakeLock = null
        resetTrafficCounters()
        isStarting.set(false)
        // STOP_FOREGROUND_REMOVE removes the notification.
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf(lastStartId)
    }

    private fun closeTun() {
        try {
            tunFd?.close()
        } catch (e: Exception) {
            Log.w(TAG, "TUN close: ${e.message}")
        }
        tunFd = null
    }

    private fun revoke() {
        // The teardown comes before the base onRevoke.
        stopVpn()
        super.onRevoke()
    }

    /**
     * Reads the companion's counters at call time, so each call shows the current totals and
     * per-second speeds.
     */
    private fun buildNotification(): Notification {
        val up = Formatter.formatShortFileSize(this, totalBytesUp)
        val down = Formatter.formatShortFileSize(this, totalBytesDown)
        val upSpeed = Formatter.formatShortFileSize(this, speedUp)
        val downSpeed = Formatter.formatShortFileSize(this, speedDown)
        return Notification.Builder(this, channelId)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(statusText)
            .setContentText("↑ $up ($upSpeed/s)  ↓ $down ($downSpeed/s)")
            .setOngoing(true)
            .build()
    }

    fun updateNotificationText(text: String) {
        statusText = text
        getSystemService(NotificationManager::class.java)!!.notify(NOTIFICATION_ID, buildNotification())
    }

    fun updateNotification() {
        // While running, the fixed connected text is also stored as statusText, so it stays after
        // isRunning turns false.
        updateNotificationText(if (isRunning) "Подключено" else statusText)
    }

    fun startTrafficMonitor() {
        // A second call while the thread is alive does nothing.
        if (trafficThread?.isAlive == true) return
        val thread = newServiceThread { trafficLoop() }
        trafficThread = thread
        thread.start()
    }

    /**
     * getStats gives cumulative byte counts; the speed is the change over the one-second sleep, so
     * 5000 then 8000 bytes gives 3000 B/s, added to the totals.
     */
    private fun trafficLoop() {
        var lastUp = 0L
        var lastDown = 0L
        try {
            while (true) {
                Thread.sleep(1000)
                val stats = HevTunnelNative.INSTANCE.getStats()
                val up: Long = stats.first
                val down: Long = stats.second
                // A restarted tunnel counts from zero again.
                speedUp = if (up >= lastUp) up - lastUp else up
                speedDown = if (down >= lastDown) down - lastDown else down
                totalBytesUp += speedUp
                totalBytesDown += speedDown
                lastUp = up
                lastDown = down
                updateNotification()
                // The core stopped by itself while nothing else is changing it.
                val controller = core
                if (controller != null && !controller.isRunning && !isStarting.get() &&
                    !isStopping.get() && !isRestarting.get() && !isReconnecting.get()
                ) {
                    // core is set to null before step 7 is queued, so the next pass does not queue
                    // it again.
                    core = null
                    worker?.execute(ServiceActionRunnable(7, this))
                }
            }
        } catch (e: InterruptedException) {
            return
        }
    }

    fun startBlockedCounter() {
        if (counterThread?.isAlive == true) return
        // Starting from the log's current length skips lines written before the counter started.
        logPosition = File(filesDir, XRAY_LOG).length()
        val thread = newServiceThread(ForegroundTaskRunnable())
        counterThread = thread
        thread.start()
    }

    fun acquireWakeLock() {
        // Being non-counted, one release undoes any number of acquires; acquire has no timeout, so
        // the lock is held until stopVpn releases it.
        if (wakeLock?.isHeld == true) return
        wakeLock = getSystemService(PowerManager::class.java)!!
            .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "taldelor:vpn")
            .apply {
                setReferenceCounted(false)
                acquire()
            }
    }

    fun registerNetworkCallback() {
        // Registered at most once. wasConnected is set to true before the callback can fire, and
        // if registration throws, networkCallback stays null so a later call tries again.
        if (networkCallback != null) return
        val callback = ServiceNetworkCallback(this)
        wasConnected = true
        try {
            getSystemService(ConnectivityManager::class.java)!!.registerDefaultNetworkCallback(callback)
            networkCallback = callback
        } catch (e: Exception) {
            Log.w(TAG, "registerDefaultNetworkCallback: ${e.message}")
        }
    }

    /** Reads the complete lines appended to the core's log since the last call. */
    private fun readNewLogLines(log: File, buffer: ByteArray) {
        // Only complete lines are handled: with "a\nbc" read, "a" is passed on, logPosition moves
        // 2 bytes, and "bc" is read again on a later pass.
        if (!log.isFile) return
        RandomAccessFile(log, "r").use { file ->
            val length = file.length()
            // A log shorter than the saved position has been truncated or replaced, so reading
            // starts again at 0.
            if (length < logPosition) logPosition = 0
            while (logPosition < length) {
                file.seek(logPosition)
                val read = file.read(buffer, 0, minOf(buffer.size.toLong(), length - logPosition).toInt())
                if (read <= 0) return
                var end = read - 1
                while (end >= 0 && buffer[end] != '\n'.code.toByte()) end--
                // A line longer than the whole buffer is dropped.
                if (end < 0 && read < buffer.size) return
                // The text before the last newline is split into lines, and each loses a trailing
                // \r.
                if (end >= 0) String(buffer, 0, end, Charsets.UTF_8).split('\n').forEach { onLogLine(it.trimEnd('\r')) }
                // A chunk that fills the buffer without a newline is skipped whole.
                logPosition += if (end < 0) read.toLong() else end + 1L
            }
        }
    }

    companion object {
        private const val TAG = "VpnService"
        private const val ACTION_START = "com.taldelor.app.START"
        private const val ACTION_STOP = "com.taldelor.app.STOP"
        private const val NOTIFICATION_ID = 1
        private const val MTU = 1500
        private const val TUN_ADDRESS = "10.0.0.1"
        private const val CONFIG = "xray/config.json"
        private const val XRAY_LOG = "xray/xray.log"
        private const val MAX_RECONNECT_ATTEMPTS = 5
        private const val RESTART_WAIT_MS = 10_000L
        /**
         * For "taking detour [blocked-ads] for [tcp:ads.example.com:443]", group 2 is
         * ads.example.com; the final :\d+ strips the port.
         */
        private val blockedRegex =
            Regex("""taking detour \[(blocked-ads|blocked-custom)] for \[(?:tcp|udp):(.+):\d+]""")
        /**
         * Counts per domain; blockedCount changes under the same lock, so the two stay consistent.
         */
        private val blockedDomains = HashMap<String, Int>()

        @Volatile private var instance: VpnForegroundService? = null

        /** Set by the core callbacks; Kotlin reads it as a property, Java and DnsCacheWarmup call isRunning(). */
        @Volatile
        @get:JvmName("isRunningValue")
        var isRunning = false

        /**
         * On the JVM the property getter is named isRunningValue, so it does not clash with this
         * function.
         */
        @JvmStatic
        fun isRunning(): Boolean = isRunning

        /**
         * The totals grow from trafficLoop's per-second deltas and carry over core restarts;
         * stopVpn zeroes them through resetTrafficCounters.
         */
        @Volatile var totalBytesUp = 0L
            private set
        @Volatile var totalBytesDown = 0L
            private set
        @Volatile var speedUp = 0L
            private set
        @Volatile var speedDown = 0L
            private set
        @Volatile var blockedCount = 0L
            private set

        fun resetTrafficCounters() {
            totalBytesUp = 0
            totalBytesDown = 0
            speedUp = 0
            speedDown = 0
        }

        fun start(context: Context) {
            val intent = Intent(context, VpnForegroundService::class.java).setAction(ACTION_START)
            ApiCompat.startForegroundCompat(context, intent)
        }

        /**
         * The stop goes through startService, so onStartCommand still calls startForeground before
         * queuing step 1.
         */
        fun stop(context: Context) {
            context.startService(Intent(context, VpnForegroundService::class.java).setAction(ACTION_STOP))
        }

        /**
         * Replaces the running core on the same TUN, then calls back whether the VPN runs; with no
         * VPN up there is no core to replace and the answer is false.
         */
        fun restart(context: Context, callback: (Boolean) -> Unit) {
            val service = instance
            val worker = service?.worker
            if (service != null && worker != null && service.tunFd != null) {
                // The callback runs on the worker thread here, and on the caller's thread in the
                // else branch.
                worker.execute { callback(service.replaceCore()) }
            } else {
                callback(false)
            }
        }

        /**
         * A missing file has length 0, so the result is false for it too.
         */
        fun hasConfig(context: Context): Boolean = File(context.filesDir, CONFIG).length() > 0

        fun saveSubscription(
            context: Context,
            rawSubscription: String,
            ruRouting: Boolean,
            preferredProtocol: String?
        ): Boolean {
            // Nothing is written when no link builds; an existing config is first copied to
            // config.json.previous.
            val config = VlessConfigParser.buildConfig(context, rawSubscription, ruRouting, preferredProtocol)
                ?: return false
            val file = File(context.filesDir, CONFIG)
            file.parentFile?.mkdirs()
            if (file.isFile) file.copyTo(File(file.path + ".previous"), overwrite = true)
            file.writeText(config)
            // apply writes in the background; a null preferredProtocol is stored as an empty
            // string.
            context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit()
                .putString("taldelor.last_raw_subscription", rawSubscription)
                .putBoolean("taldelor.last_ru_routing", ruRouting)
                .putString("taldelor.last_preferred_protocol", preferredProtocol ?: "")
                .apply()
            return true
        }

        fun requestIgnoreBatteryOptimization(context: Context) {
            val power = context.getSystemService(PowerManager::class.java)!!
            // Asks only when the app is not yet exempt; FLAG_ACTIVITY_NEW_TASK lets a non-activity
            // context start the settings screen.
            if (power.isIgnoringBatteryOptimizations(context.packageName)) return
            val intent = Intent(
                Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                Uri.parse("package:" + context.packageName)
            ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            try {
                context.startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                Log.w(TAG, "No battery optimization settings: ${e.message}")
            }
        }

        /**
         * Every line goes to DnsMonitor and NetworkMonitor first; only detours to blocked-ads or
         * blocked-custom are counted.
         */
        private fun onLogLine(line: String) {
            DnsMonitor.onGoLogLine(line)
            NetworkMonitor.onGoLogLine(line)
            val domain = blockedRegex.find(line)?.groupValues?.get(2) ?: return
            synchronized(blockedDomains) {
                blockedDomains[domain] = (blockedDomains[domain] ?: 0) + 1
                blockedCount++
            }
        }

        fun getBlockedDomainsList(offset: Int, limit: Int): List<Map<String, Any>> =
            synchronized(blockedDomains) {
                // Negative offset or limit acts as 0; offset 20 with limit 10 gives entries 21 to
                // 30 in the comparator's order.
                blockedDomains.entries.sortedWith(BlockedDomainsListComparator<Any>())
                    .drop(offset.coerceAtLeast(0)).take(limit.coerceAtLeast(0))
                    .map { mapOf("domain" to it.key, "count" to it.value) }
            }

        fun getBlockedDomainsTotal(): Int = synchronized(blockedDomains) { blockedDomains.size }

        fun getAllBlockedDomainsText(): String = synchronized(blockedDomains) {
            blockedDomains.entries.sortedWith(AllBlockedDomainsTextComparator<Any>()).joinToString("\n") { it.key }
        }

        fun resetBlockedCount() {
            synchronized(blockedDomains) {
                blockedDomains.clear()
                blockedCount = 0
            }
        }

        /** Follows the core's log from where startBlockedCounter found its end, until interrupted. */
        @JvmStatic
        fun runBlockedCounterLoop() {
            // Returns at once when no service instance has been published.
            val service = instance ?: return
            val log = File(service.filesDir, XRAY_LOG)
            val buffer = ByteArray(64 * 1024)
            try {
                while (true) {
                    try {
                        // An IOException skips only this pass; the loop tries again after 300 ms.
                        service.readNewLogLines(log, buffer)
                    } catch (e: java.io.IOException) {
                        Log.w(TAG, "log read: ${e.message}")
                    }
                    Thread.sleep(300)
                }
            } catch (e: InterruptedException) {
                return
            }
        }

        /**
         * Daemon threads do not keep the process alive.
         */
        @JvmStatic
        fun newServiceThread(runnable: Runnable): Thread = Thread(runnable, "VpnService").apply { isDaemon = true }

        /**
         * These static forwarders expose private methods to callers outside the class; both relay
         * variants call revoke.
         */
        @JvmStatic
        fun relaySuperOnRevokeFromRecovery(service: VpnForegroundService) = service.revoke()

        @JvmStatic
        fun bridgeStopVpn(service: VpnForegroundService) = service.stopVpn()

        @JvmStatic
        fun bridgeStartVpn(service: VpnForegroundService) = service.startVpn()

        @JvmStatic
        fun bridgeTransportRecovery(service: VpnForegroundService) = service.recoverTransport()

        @JvmStatic
        fun relaySuperOnRevoke(service: VpnForegroundService) = service.revoke()

        /** The reconnect budget is spent: the TUN no longer holds traffic in a dead tunnel. */
        @JvmStatic
        fun runKillSwitchRecovery(service: VpnForegroundService) = service.stopVpn()

        @JvmStatic
        fun bridgeTunReestablish(service: VpnForegroundService) = service.reestablishTun()

        @JvmStatic
        fun bridgeAutoReconnect(service: VpnForegroundService) = service.autoReconnect()
    }
}

/*
 * Core callback for the initial VPN start: on startup, unless its generation is stale, it restarts
 * the native tunnel on the service's TUN descriptor and records the result as both hevRunning and
 * isRunning. On success it deletes the saved previous xray config and starts DNS warm-up once per
 * TUN session. Whether or not the tunnel started, it resets the traffic counters, restarts the
 * monitors, refreshes the notification, takes the wake lock, registers the network callback and
 * zeroes the reconnect attempts. Shutdown only clears the running and starting flags.
 */
package com.taldelor.app

import android.util.Log
import java.io.File
import libv2ray.CoreCallbackHandler

internal class StartVpnInternalCallback(
    private val generation: Long,
    private val service: VpnForegroundService,
    private val hevConfigFile: File
) : CoreCallbackHandler {
    @Throws(InterruptedException::class)
    override fun startup(): Long {
        if (generation != service.coreGeneration) return 0
        service.isStarting.set(false)
        if (service.hevRunning) {
            Log.i("VpnService", ">>> Stopping existing HEV")
            HevTunnelNative.INSTANCE.stop()
            Thread.sleep(300)
        }
        // tunFd!! throws if the service has no TUN descriptor at this point.
        val hevStarted = HevTunnelNative.INSTANCE.start(hevConfigFile.absolutePath, service.tunFd!!.fd)
        service.hevRunning = hevStarted
        VpnForegroundService.isRunning = hevStarted
        if (hevStarted) {
            val previousConfig = File(service.filesDir, "xray/config.json.previous")
            previousConfig.delete()
            // The session flag keeps warm-up from running twice; it stays false if onTunStarted
            // throws, so a later startup tries again.
            if (!service.dnsWarmupTunSessionActive) {
                try {
                    DnsCacheWarmup.onTunStarted(service.applicationContext)
                    service.dnsWarmupTunSessionActive = true
                } catch (e: Exception) {
                    Log.e("VpnService", "DNS warm-up TUN start failed: " + e.message)
                }
            }
        }
        if (!hevStarted) Log.e("VpnService", "hev-socks5-tunnel FAILED")
        VpnForegroundService.resetTrafficCounters()
        service.startTrafficMonitor()
        service.startBlockedCounter()
        service.updateNotification()
        service.acquireWakeLock()
        service.registerNetworkCallback()
        service.reconnectAttempts = 0
        return 0
    }

    override fun shutdown(): Long {
        if (generation != service.coreGeneration) return 0
        VpnForegroundService.isRunning = false
        service.isStarting.set(false)
        return 0
    }

    override fun onEmitStatus(status: Long, message: String?): Long {
        return 0
    }
}

/*
 * Core callback for swapping the core: startup marks the service running only if the native tunnel
 * is up and a TUN descriptor exists, and in that case restarts the monitors, notification, wake
 * lock and network callback. Startup and shutdown both release the latch for a waiting caller,
 * except when the generation is stale, which returns without touching state or latch.
 */
package com.taldelor.app

import java.util.concurrent.CountDownLatch
import libv2ray.CoreCallbackHandler

internal class ReplaceXrayCoreCallback(
    private val generation: Long,
    private val service: VpnForegroundService,
    private val started: CountDownLatch
) : CoreCallbackHandler {
    override fun startup(): Long {
        if (generation != service.coreGeneration) return 0
        VpnForegroundService.isRunning = service.hevRunning && service.tunFd != null
        service.isStarting.set(false)
        if (VpnForegroundService.isRunning) {
            VpnForegroundService.resetTrafficCounters()
            service.startTrafficMonitor()
            service.startBlockedCounter()
            service.updateNotification()
            service.acquireWakeLock()
            service.registerNetworkCallback()
            service.reconnectAttempts = 0
        }
        started.countDown()
        return 0
    }

    override fun shutdown(): Long {
        if (generation != service.coreGeneration) return 0
        VpnForegroundService.isRunning = false
        service.isStarting.set(false)
        started.countDown()
        return 0
    }

    override fun onEmitStatus(status: Long, message: String?): Long {
        return 0
    }
}

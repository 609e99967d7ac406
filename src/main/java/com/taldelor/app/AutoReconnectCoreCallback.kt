/*
 * Core callback for reconnects: on startup it restarts the native tunnel on the service's current
 * TUN descriptor, records the result as hevRunning and isRunning, and restarts the traffic and
 * blocked-domain monitors. Shutdown clears the running and starting flags. Both return early when
 * the callback's generation no longer matches coreGeneration, so a replaced core cannot change
 * service state.
 */
package com.taldelor.app

import java.io.File
import libv2ray.CoreCallbackHandler

internal class AutoReconnectCoreCallback(
    private val generation: Long,
    private val service: VpnForegroundService,
    private val hevConfigFile: File
) : CoreCallbackHandler {
    @Throws(InterruptedException::class)
    override fun startup(): Long {
        if (generation != service.coreGeneration) return 0
        service.isStarting.set(false)
        if (service.hevRunning) {
            HevTunnelNative.INSTANCE.stop()
            Thread.sleep(200)
        }
        service.hevRunning =
            HevTunnelNative.INSTANCE.start(hevConfigFile.absolutePath, service.tunFd!!.fd)
        VpnForegroundService.isRunning = service.hevRunning
        if (service.hevRunning) {
            service.reconnectAttempts = 0
            service.updateNotificationText("Подключено")
        } else {
            // A failed start waits two seconds on this thread and then queues action 8 on the
            // worker, if one exists; the monitors below are restarted either way.
            Thread.sleep(2000)
            service.worker?.execute(ServiceActionRunnable(8, service))
        }
        VpnForegroundService.resetTrafficCounters()
        service.startTrafficMonitor()
        service.startBlockedCounter()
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

    companion object {
        fun reconnectService(service: VpnForegroundService) {
            service.autoReconnect()
        }
    }
}

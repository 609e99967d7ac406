/*
 * Tracks network availability for the VPN service through wasConnected: a lost or unavailable
 * network clears it, and an available one sets it again. When a network appears after a loss while
 * the VPN runs and no reconnect, establish, stop or restart is in progress, it resets the attempt
 * counter and queues action 9 on the worker.
 */
package com.taldelor.app

import android.net.ConnectivityManager
import android.net.Network
import android.util.Log

internal class ServiceNetworkCallback(private val service: VpnForegroundService) : ConnectivityManager.NetworkCallback() {
    override fun onAvailable(network: Network) {
        val wasConn = service.wasConnected
        val running = VpnForegroundService.isRunning
        Log.i("VpnService", "Network available: $network, wasConnected=$wasConn, isRunning=$running")
        if (!service.wasConnected && VpnForegroundService.isRunning &&
            !service.isReconnecting.get() && !service.isVpnEstablishing &&
            !service.isStopping.get() && !service.isRestarting.get()
        ) {
            service.reconnectAttempts = 0
            Log.i("VpnService", "Network restored, requesting autoReconnect")
            service.worker?.execute(ServiceActionRunnable(9, service))
        }
        // Set after the check, so only the first onAvailable following a loss can trigger a
        // reconnect.
        service.wasConnected = true
    }

    override fun onLost(network: Network) {
        Log.w("VpnService", "Network lost: $network")
        service.wasConnected = false
    }

    override fun onUnavailable() {
        Log.w("VpnService", "Network unavailable")
        service.wasConnected = false
    }

    companion object {
        fun reconnectService(service: VpnForegroundService) {
            service.autoReconnect()
        }
    }
}

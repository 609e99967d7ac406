/*
 * Runnable that performs one of ten actions on a VpnForegroundService, chosen by an opcode fixed
 * at construction. Opcodes 0 to 7 call static VpnForegroundService methods covering revoke relays,
 * stop, start, transport recovery, kill-switch recovery, TUN re-establishment and auto-reconnect.
 * Opcode 8 calls AutoReconnectCoreCallback's companion reconnect. The service is the only argument
 * to each action, and nothing is returned.
 */
package com.taldelor.app;

public final class ServiceActionRunnable implements Runnable {
    public final VpnForegroundService service;
    public final int opcode;

    public ServiceActionRunnable(int opcode,
                                 VpnForegroundService vpnForegroundService) {
        this.opcode = opcode;
        this.service = vpnForegroundService;
    }

    @Override
    public final void run() {
        // Values 0 to 8 each name one action; every other value, including negatives, reaches the
        // ServiceNetworkCallback reconnect.
        switch (this.opcode) {
            case 0:
                // Opcodes 0 and 4 both relay a revoke; 0 goes through the variant used from
                // recovery.
                VpnForegroundService.relaySuperOnRevokeFromRecovery(service);
                return;
            case 1:
                VpnForegroundService.bridgeStopVpn(service);
                return;
            case 2:
                VpnForegroundService.bridgeStartVpn(service);
                return;
            case 3:
                VpnForegroundService.bridgeTransportRecovery(service);
                return;
            case 4:
                VpnForegroundService.relaySuperOnRevoke(service);
                return;
            case 5:
                VpnForegroundService.runKillSwitchRecovery(service);
                return;
            case 6:
                VpnForegroundService.bridgeTunReestablish(service);
                return;
            case 7:
                VpnForegroundService.bridgeAutoReconnect(service);
                return;
            case 8:
                AutoReconnectCoreCallback.Companion.reconnectService(service);
                return;
            default:
                ServiceNetworkCallback.Companion.reconnectService(service);
                return;
        }
    }
}

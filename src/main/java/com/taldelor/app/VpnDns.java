/*
 * Registers the XRAY_DNS address as the VPN's DNS server and returns the same builder, so calls
 * can be chained.
 */
package com.taldelor.app;

import android.net.VpnService;

public final class VpnDns {
    public static final String XRAY_DNS = "10.0.0.2";
    private VpnDns() {
        super();
    }

    public static final VpnDns INSTANCE = new VpnDns();

    public final VpnService.Builder applyXrayDns(VpnService.Builder target) {
        return target.addDnsServer(XRAY_DNS);
    }
}

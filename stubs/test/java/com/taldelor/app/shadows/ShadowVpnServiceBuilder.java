// Robolectric shadow standing in for the system's VPN behind android.net.VpnService.Builder, which
// Robolectric has not: establish() hands back a real file descriptor onto a new temp file as the
// TUN; the String overloads (Android-only InetAddress.parseNumericAddress) and
// addDisallowedApplication (the system's package service) work.
package com.taldelor.app.shadows;

import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
    private static volatile File lastTunFile;

    @RealObject
    private VpnService.Builder builder;

    /** The file behind the last established TUN; bytes appended to it are read by the tunnel. */
    public static File lastTunFile() {
        return lastTunFile;
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        // Always succeeds, unlike Android, which gives null when the app is not prepared.
        File tun = File.createTempFile("tun", ".bin");
        tun.deleteOnExit();
        lastTunFile = tun;
        return ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE);
    }

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        return builder.addAddress(numeric(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        return builder.addRoute(numeric(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        return builder.addDnsServer(numeric(address));
    }

    @Implementation
    protected VpnService.Builder addDisallowedApplication(String packageName) throws PackageManager.NameNotFoundException {
        // Only checks that the package exists; Android also keeps the app out of the VPN.
        RuntimeEnvironment.getApplication().getPackageManager().getApplicationInfo(packageName, 0);
        return builder;
    }

    private static InetAddress numeric(String address) {
        // Only literals: a host name would be looked up.
        if (!address.matches("[0-9.]+|[0-9a-fA-F.]*:[0-9a-fA-F:.]*")) {
            throw new IllegalArgumentException("Not a numeric address: " + address);
        }
        try {
            return InetAddress.getByName(address);
        } catch (UnknownHostException e) {
            throw new IllegalArgumentException(e);
        }
    }
}

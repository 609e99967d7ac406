/*
 * Wraps the JNI tunnel library. The static initializer loads "hev-jni" once and records success in
 * isLoaded, and start, stop and getStats check that flag before calling native code. If loading
 * failed or a native call throws an Exception, each method logs it and falls back to a neutral
 * result: false, no action, or a (0, 0) pair.
 */
package com.taldelor.app;

import android.util.Log;

import kotlin.Pair;

public final class HevTunnelNative {
    private final native void stopNative();
    private final native boolean startNative(String path, int fd);
    private final native long[] getStatsNative();

    private HevTunnelNative() {
        super();
    }

    public static final HevTunnelNative INSTANCE = new HevTunnelNative();

    private static final String TAG = "HevTunnelNative";

    private static boolean isLoaded;

    public final boolean start(String configPath, int fd) {
        configPath.getClass();
        if (!isLoaded) {
            Log.e(TAG, "Cannot start: native library not loaded");
            return false;
        }
        try {
            return startNative(configPath, fd);
        } catch (Exception e) {
            Log.e(TAG, "startNative exception: " + e.getMessage(), e);
            return false;
        }
    }

    public final void stop() {
        if (!isLoaded) {
            return;
        }
        try {
            stopNative();
        } catch (Exception e) {
            Log.e(TAG, "stopNative exception: " + e.getMessage(), e);
        }
    }

    public final Pair<Long, Long> getStats() {
        if (!isLoaded) {
            return new Pair(0L, 0L);
        }
        try {
            long[] raw = getStatsNative();
            // An array that is null or not exactly two elements long is reported as (0, 0);
            // otherwise element 0 becomes first and element 1 becomes second.
            return raw == null || raw.length != 2
                    ? new Pair(0L, 0L)
                    : new Pair(raw[0], raw[1]);
        } catch (Exception e) {
            Log.e(TAG, "getStatsNative exception: " + e.getMessage(), e);
            return new Pair(0L, 0L);
        }
    }

    static {
        try {
            System.loadLibrary("hev-jni");
            Log.i(TAG, "libhev-jni.so loaded (will dlopen hev-socks5-tunnel internally)");
            isLoaded = true;
            Log.i(TAG, "HevTunnelNative initialized successfully");
        } catch (UnsatisfiedLinkError e) {
            Log.e(TAG, "Failed to load native libraries: " + e.getMessage(), e);
        }
    }
}

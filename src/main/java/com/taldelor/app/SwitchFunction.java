/*
 * Adapts one-argument calls to Kotlin's Function1, with kind choosing the target. Kinds 0 to 2 and
 * 23 call byte formatters, 3 to 22 call VlessConfigParser methods on a String, 24 returns a random
 * number, and any other kind tests for null.
 */
package com.taldelor.app;

import com.taldelor.app.wireguard.WireguardConfigKt;

import kotlin.jvm.functions.Function1;

import kotlin.random.Random;

public final class SwitchFunction implements Function1 {
    /**
     * Fixed at construction; each case casts the argument to the type its target takes, so a wrong
     * argument type throws ClassCastException.
     */
    public final int kind;

    public SwitchFunction(int kind) {
        super();
        this.kind = kind;
    }

    @Override
    public Object invoke(Object p0) {
        switch(this.kind) {
            case 0:
                return CustomDatDiagnostics.formatByte((Byte)p0);
            case 1:
                return DeviceIdPlugin.formatHashByte((Byte)p0);
            case 2:
                return DeviceIdPlugin.formatHardwareIdByte((Byte)p0);
            case 3:
                return VlessConfigParser.isRealityXhttpUrl(((String)p0));
            case 4:
                return VlessConfigParser.isRealityTcpUrl(((String)p0));
            case 5:
                return VlessConfigParser.isHysteria2Link(((String)p0));
            case 6:
                return VlessConfigParser.isNaiveProxyUrl(((String)p0));
            case 7:
                return VlessConfigParser.isVpnUrl(((String)p0));
            case 8:
                return VlessConfigParser.isVlessGrpcUrlCheck(((String)p0));
            case 9:
                return VlessConfigParser.isXhttpNonRealityUrl(((String)p0));
            case 10:
                return VlessConfigParser.isVlessWsUrl(((String)p0));
            case 11:
                return VlessConfigParser.isVmessUrl(((String)p0));
            case 12:
                return VlessConfigParser.isVlessTcpUrl(((String)p0));
            case 13:
                return VlessConfigParser.parseQueryParam(((String)p0));
            case 14:
                return VlessConfigParser.isRealityXhttpLink(((String)p0));
            case 15:
                return VlessConfigParser.isRealityDefaultTcpUrl(((String)p0));
            case 16:
                return VlessConfigParser.isHysteria2Url(((String)p0));
            case 17:
                return VlessConfigParser.isVlessGrpcUrl(((String)p0));
            case 18:
                return VlessConfigParser.isVpnUrlCheck(((String)p0));
            case 19:
                return VlessConfigParser.isXhttpUrl(((String)p0));
            case 20:
                return VlessConfigParser.isVlessWsUrlCheck(((String)p0));
            case 21:
                return VlessConfigParser.isVmessUrlCheck(((String)p0));
            case 22:
                return VlessConfigParser.isVlessUrl(((String)p0));
            case 23:
                return WireguardConfigKt.byteToHex((Byte)p0);
            case 24: {
                // The argument only has to be non-null: a null throws NullPointerException, and
                // its value is otherwise unused.
                p0.getClass();
                // nextInt(2147418112) gives 0 to 2147418111, so adding 65536 yields 65536 through
                // 2147483647, which is Integer.MAX_VALUE, with no overflow.
                return Random.Default.nextInt(2147418112) + 65536;
            }
            default:
                // Every kind not listed, including negatives, returns true exactly when the
                // argument is null.
                return p0 == null;
        }
    }
}

/*
 * Converts Base64 text into one hex string. base64ToHex decodes the bytes and joins them with no
 * separator, prefix or postfix, rendering each byte through a SwitchFunction transform; formatByte
 * produces two hex digits per byte.
 */
package com.taldelor.app.wireguard;

import android.util.Base64;

import com.taldelor.app.SwitchFunction;

import kotlin.collections.ArraysKt;


public final class WireguardConfigKt {
    public static CharSequence byteToHex(byte b) {
        return formatByte(b);
    }

    public static final String base64ToHex(String base64) {
        // Malformed Base64 throws IllegalArgumentException to the caller.
        byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
        // A limit of -1 means no truncation, so the "..." marker never appears.
        return ArraysKt.joinToString(bytes, "", "", "", -1, "...", new SwitchFunction(23));
    }

    private static final CharSequence formatByte(byte b) {
        // A negative byte is formatted as its unsigned value, so -1 becomes "ff".
        return String.format("%02x", b);
    }
}

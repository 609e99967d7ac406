/*
 * Parses WireGuard-style INI text with AWG extension keys into a WireguardConfig. parseIni walks
 * the lines once, sorting key=value pairs into Interface and Peer maps. It then requires
 * PrivateKey, PublicKey and Endpoint, resolves the endpoint's host name through resolveEndpoint,
 * converts keys from Base64 to hex with WireguardConfigKt.base64ToHex and fills defaults. Failures
 * inside the parse are logged and returned as null rather than thrown, and since no state is kept
 * between calls the single INSTANCE can be shared.
 */
package com.taldelor.app.wireguard;

import kotlin.text.StringsKt;

import android.util.Log;

import java.net.InetAddress;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class AwgConfigParser {

    private static final String TAG = "AwgConfigParser";
    public static final AwgConfigParser INSTANCE = new AwgConfigParser();

    private AwgConfigParser() {
    }

    private final String resolveEndpoint(String endpoint) {
        try {
            // Splits at the first colon, so name:port gives host "name" and port text kept exactly
            // as written, without any check.
            int colonIndex = StringsKt.indexOf(endpoint, ':', 0, false);
            // An endpoint without a colon has no port and is rejected.
            if (colonIndex < 0) {
                return null;
            }
            String host = endpoint.substring(0, colonIndex);
            String port = endpoint.substring(colonIndex + 1);
            // Only the shape of four dot-separated digit runs is checked, not the range of each
            // number.
            Matcher matcher = Pattern.compile("\\d+\\.\\d+\\.\\d+\\.\\d+").matcher(host);
            // Literal IPv4 and bracketed IPv6 hosts are returned unchanged
            if (!matcher.matches()) {
                // A bracketed IPv6 endpoint splits at a colon inside the brackets, so the host is
                // just the opening bracket; it still lands here because only the leading bracket
                // is tested.
                if (!StringsKt.startsWith(host, "[", false)) {
                    // Performs a blocking DNS lookup. On Android's main thread this throws, which
                    // the catch turns into null, so parseIni has to run off that thread.
                    String hostAddress = InetAddress.getByName(host).getHostAddress();
                    if (hostAddress != null) {
                        return hostAddress + ":" + port;
                    }
                    return null;
                }
            }
            return endpoint;
        } catch (Exception e) {
            Log.e(TAG, "DNS resolve failed for " + endpoint + ": " + e.getMessage());
            return null;
        }
    }


    public final WireguardConfig parseIni(String ini) {
        // Sits outside the try, so a null argument throws NullPointerException instead of
        // producing the null return.
        ini.getClass();
        try {
            // Later duplicates overwrite earlier values, so several Peer sections merge into one
            // map where the last value of each key wins.
            Map<String, String> iface = new LinkedHashMap<>();
            Map<String, String> peer = new LinkedHashMap<>();
            // Empty until a header is seen, so key lines before the first header are dropped.
            String section = "";
            Iterator<String> it = StringsKt.lines(ini).iterator();
            while (it.hasNext()) {
                String line = StringsKt.trim(it.next()).toString();
                if (line.length() != 0) {
                    if (!StringsKt.startsWith(line, "#", false)) {
                        if (line.equalsIgnoreCase("[Interface]")) {
                            section = "iface";
                        } else if (line.equalsIgnoreCase("[Peer]")) {
                            section = "peer";
                        } else {
                            // Any header other than Interface or Peer has no equals sign and is
                            // skipped here, so its keys land in the previously active section.
                            if (!StringsKt.contains(line, "=", false)) {
                                continue;
                            } else {
                                Map<String, String> target;
                                // Splitting at the first equals sign keeps Base64 padding. For
                                // example, "PrivateKey = abc=" gives key PrivateKey and value
                                // "abc=". Keys stay case-sensitive for the lookups below.
                                String key = StringsKt.trim(StringsKt.substringBefore(line, "=", line)).toString();
                                String value = StringsKt.trim(StringsKt.substringAfter(line, "=", line)).toString();
                                if (section.equals("iface")) {
                                    target = iface;
                                } else if (section.equals("peer")) {
                                    target = peer;
                                } else {
                                    continue;
                                }
                                target.put(key, value);
                            }
                        }
                    }
                }
            }
            String privateKey = iface.get("PrivateKey");
            if (privateKey == null) {
                Log.e(TAG, "Missing PrivateKey");
                return null;
            }
            String publicKey = peer.get("PublicKey");
            if (publicKey == null) {
                Log.e(TAG, "Missing PublicKey");
                return null;
            }
            String endpoint = peer.get("Endpoint");
            if (endpoint == null) {
                Log.e(TAG, "Missing Endpoint");
                return null;
            }
            // A literal IPv4 or bracketed endpoint comes back unchanged; a host name is replaced
            // by its resolved address.
            String resolvedEndpoint = resolveEndpoint(endpoint);
            if (resolvedEndpoint == null) {
                Log.e(TAG, "Failed to resolve endpoint: " + endpoint);
                return null;
            }
            Log.i(TAG, "Resolved endpoint: " + endpoint + " -> " + resolvedEndpoint);
            // Used only in the log line below; the flag is not passed into the config.
            boolean isAwg3 = iface.containsKey("HeaderProtectionKey");
            // Invalid Base64 throws IllegalArgumentException, which the outer catch turns into a
            // null return.
            String privateKeyHex = WireguardConfigKt.base64ToHex(privateKey);
            String publicKeyHex = WireguardConfigKt.base64ToHex(publicKey);
            String presharedKey = peer.get("PresharedKey");
            String presharedKeyHex;
            if (presharedKey != null) {
                presharedKeyHex = WireguardConfigKt.base64ToHex(presharedKey);
            } else {
                presharedKeyHex = null;
            }
            String mtu = iface.get("MTU");
            Integer mtuValue = null;
            if (mtu != null) {
                mtuValue = StringsKt.toIntOrNull(mtu);
            }
            // An absent or non-integer MTU falls back to 1380, so "MTU = abc" yields 1380.
            int effectiveMtu = mtuValue != null ? mtuValue.intValue() : 1380;
            // True whenever the key exists, even if its value is not an integer. "Jc = x" gives
            // hasJc true and jc null.
            boolean hasJc = iface.containsKey("Jc");
            String jcText = iface.get("Jc");
            Integer jc = jcText != null ? StringsKt.toIntOrNull(jcText) : null;
            String jminText = iface.get("Jmin");
            Integer jmin = jminText != null ? StringsKt.toIntOrNull(jminText) : null;
            String jmaxText = iface.get("Jmax");
            Integer jmax = jmaxText != null ? StringsKt.toIntOrNull(jmaxText) : null;
            String s1Text = iface.get("S1");
            Integer s1 = s1Text != null ? StringsKt.toIntOrNull(s1Text) : null;
            String s2Text = iface.get("S2");
            Integer s2 = s2Text != null ? StringsKt.toIntOrNull(s2Text) : null;
            // These values are kept as raw strings, while Jc, Jmin, Jmax, S1 and S2 above are
            // parsed to integers or null.
            String s3 = iface.get("S3");
            String s4 = iface.get("S4");
            String h1 = iface.get("H1");
            String h2 = iface.get("H2");
            String h3 = iface.get("H3");
            String h4 = iface.get("H4");
            String i1 = iface.get("I1");
            String i2 = iface.get("I2");
            String i3 = iface.get("I3");
            String i4 = iface.get("I4");
            String i5 = iface.get("I5");
            String headerProtectionKey = iface.get("HeaderProtectionKey");
            String headerProtectionKeyHex = headerProtectionKey != null ? WireguardConfigKt.base64ToHex(headerProtectionKey) : null;
            String contentPaddingAddition = iface.get("ContentPaddingAddition");
            // The comparison is case-sensitive and null-tolerant: only the exact text "on" enables
            // the flag, and a missing key gives false.
            boolean randomTrailers = StringsKt.equals(iface.get("RandomTrailers"), "on", false);
            boolean disableCookies = StringsKt.equals(iface.get("DisableCookies"), "on", false);
            WireguardConfig wireguardConfig = new WireguardConfig(privateKeyHex, publicKeyHex, presharedKeyHex, resolvedEndpoint, effectiveMtu, 25, hasJc, jc, jmin, jmax, s1, s2, s3, s4, h1, h2, h3, h4, i1, i2, i3, i4, i5, headerProtectionKeyHex, contentPaddingAddition, randomTrailers, disableCookies);
            Log.i(TAG, "AWG parsed: endpoint=" + resolvedEndpoint + " awg3=" + isAwg3 + " Jc=" + wireguardConfig.getJc());
            return wireguardConfig;
        } catch (Exception e) {
            Log.e(TAG, "Parse AWG INI error: " + e.getMessage(), e);
            return null;
        }
    }
}

/*
 * Turns a user-entered DNS server string into a JSON server entry, or null if it can't be used.
 * After trimming, an https URL is checked as a DNS-over-HTTPS endpoint and stored without a port.
 * A literal IPv4 or IPv6 address gets port 53, and anything else is logged and dropped.
 */
package com.taldelor.app

import java.net.URI

import org.json.JSONException
import org.json.JSONObject

object CustomDnsServerFactory {

    @Throws(JSONException::class)
    fun create(
        address: String,
        skipFallback: Boolean = false
    ): JSONObject? {
        // A blank input returns null without logging a warning.
        val normalized = address.trim()
        if (normalized.isEmpty()) {
            return null
        }

        return if (normalized.startsWith("https://", ignoreCase = true)) {
            if (!isValidDohUrl(normalized)) {
                AppLog.w("Invalid DoH URL: $normalized")
                return null
            }
            JSONObject().apply {
                put("address", normalized)
                put("skipFallback", skipFallback)
            }
        } else if (isValidIpAddress(normalized)) {
            JSONObject().apply {
                put("address", normalized)
                put("port", 53)
                put("skipFallback", skipFallback)
            }
        } else {
            AppLog.w("Unsupported DNS address: $normalized")
            null
        }
    }

    private fun isValidDohUrl(raw: String): Boolean {
        return try {
            // A string the URI parser rejects throws, and the catch below turns that into false.
            val uri = URI(raw)
            if (uri.scheme.equals("https", ignoreCase = true)) {
                val host = uri.host
                // A missing host, credentials in the user part or a fragment each reject the URL.
                if (host.isNullOrBlank() || uri.userInfo != null || uri.fragment != null) {
                    return false
                }
                // A port of -1 means none was given, so it passes.
                if (uri.port != -1 && uri.port !in 1..65535) {
                    return false
                }
                true
            } else {
                false
            }
        } catch (_: Exception) {
            false
        }
    }

    private fun isValidIpAddress(address: String): Boolean {
        return isValidIpv4(address) || isValidIpv6(address)
    }

    private fun isValidIpv4(address: String): Boolean {
        val parts = address.split(".")
        if (parts.size != 4) {
            return false
        }
        return parts.all { part ->
            part.isNotEmpty() && part.length <= 3 &&
                part.all { it in '0'..'9' } &&
                (part.toIntOrNull() ?: -1) in 0..255
        }
    }

    private fun isValidIpv6(address: String): Boolean {
        if (':' !in address) return false
        // Zone suffixes and dotted IPv4 tails fail this character check.
        if (!address.all { it in '0'..'9' || it in 'a'..'f' || it in 'A'..'F' || it == ':' }) return false

        val colonCount = address.count { it == ':' }
        if (colonCount < 2) return false
        if (":::" in address) return false
        // At most one "::" compression is allowed
        val doubleColonCount = address.splitToSequence("::").count() - 1
        if (doubleColonCount > 1) return false

        val parts = address.split(":").filter { it.isNotEmpty() }
        if (parts.any { it.length > 4 }) return false

        // Empty pieces were dropped, so "2001:db8::1" gives three groups, which is under eight and
        // passes; without "::" exactly eight are needed.
        return if (doubleColonCount == 1) {
            parts.size < 8
        } else {
            parts.size == 8
        }
    }
}

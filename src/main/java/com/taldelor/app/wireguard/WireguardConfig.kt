package com.taldelor.app.wireguard

/**
 * One AmneziaWG tunnel as AwgConfigParser reads it: keys in hex, the resolved endpoint, and the
 * obfuscation values, each null when the INI does not give it.
 */
class WireguardConfig(
    val privateKeyHex: String,
    val publicKeyHex: String,
    val presharedKeyHex: String?,
    val endpoint: String,
    val mtu: Int,
    val persistentKeepalive: Int,
    val hasJc: Boolean,
    val jc: Int?,
    val jmin: Int?,
    val jmax: Int?,
    val s1: Int?,
    val s2: Int?,
    val s3: String?,
    val s4: String?,
    val h1: String?,
    val h2: String?,
    val h3: String?,
    val h4: String?,
    val i1: String?,
    val i2: String?,
    val i3: String?,
    val i4: String?,
    val i5: String?,
    val headerProtectionKeyHex: String?,
    val contentPaddingAddition: String?,
    val randomTrailers: Boolean,
    val disableCookies: Boolean,
)

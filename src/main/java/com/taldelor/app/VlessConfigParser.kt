/*
 * Turns a subscription text into one Xray JSON config, and answers link-type tests for callers.
 * buildConfig splits the subscription into links, puts links of the preferred kind first, and
 * keeps the first link that outbound() can build. vless and hysteria2 links go through server()
 * and parseQueryParam(), and vmess links through their Base64 JSON; vless and vmess both end in
 * streamSettings(). Around that one proxy it adds DNS servers, fixed direct and blackhole
 * outbounds, ordered routing rules and a local SOCKS inbound, and hands the dns object, outbounds
 * and rules to XrayDnsResolver and AdBlockAllowlist to extend. A broken link is logged and
 * skipped, and the next link is tried.
 */
package com.taldelor.app

import android.content.Context
import android.util.Log
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.URLDecoder
import java.util.Base64

/**
 * Link tests and the Xray config built from a subscription (plain or Base64 text, one link a line).
 */
object VlessConfigParser {
    private const val TAG = "VlessConfigParser"
    /** custom.dat's list of blocked domains is named "block". */
    private const val CUSTOM_BLOCK_LIST = "ext:custom.dat:block"
    /**
     * Each entry goes through CustomDnsServerFactory.create, and any entry it turns into null is
     * left out of the servers array.
     */
    private val DNS_SERVERS = listOf("https://1.1.1.1/dns-query", "8.8.8.8")

    @JvmStatic
    fun isVlessUrl(url: String) = url.trim().startsWith("vless://", ignoreCase = true)

    @JvmStatic
    fun isVmessUrl(url: String) = url.trim().startsWith("vmess://", ignoreCase = true)

    @JvmStatic
    fun isVmessUrlCheck(url: String) = isVmessUrl(url)

    @JvmStatic
    fun isHysteria2Url(url: String) =
        url.trim().let { it.startsWith("hysteria2://", ignoreCase = true) || it.startsWith("hy2://", ignoreCase = true) }

    @JvmStatic
    fun isHysteria2Link(url: String) = isHysteria2Url(url)

    /** naive+https://, naive+quic:// and naive://; recognised, but the core cannot carry them. */
    @JvmStatic
    fun isNaiveProxyUrl(url: String) =
        url.trim().let { it.startsWith("naive+", ignoreCase = true) || it.startsWith("naive://", ignoreCase = true) }

    /**
     * Naive links pass this test, but outbound() returns null for them, so buildConfig can still
     * skip a link that is true here.
     */
    @JvmStatic
    fun isVpnUrl(url: String) = isVlessUrl(url) || isVmessUrl(url) || isHysteria2Url(url) || isNaiveProxyUrl(url)

    @JvmStatic
    fun isVpnUrlCheck(url: String) = isVpnUrl(url)

    /** A vless link without type= is tcp. */
    @JvmStatic
    fun isVlessTcpUrl(url: String) = isVlessUrl(url) && transport(url) == "tcp"

    @JvmStatic
    fun isRealityTcpUrl(url: String) = isVlessTcpUrl(url) && isReality(url)

    /**
     * True only when tcp comes from the missing type= default, not from an explicit type=tcp.
     */
    @JvmStatic
    fun isRealityDefaultTcpUrl(url: String) = isRealityTcpUrl(url) && parseQueryParam(url)["type"] == null

    @JvmStatic
    fun isXhttpUrl(url: String) = isVlessUrl(url) && transport(url) == "xhttp"

    @JvmStatic
    fun isRealityXhttpUrl(url: String) = isXhttpUrl(url) && isReality(url)

    @JvmStatic
    fun isRealityXhttpLink(url: String) = isRealityXhttpUrl(url)

    @JvmStatic
    fun isXhttpNonRealityUrl(url: String) = isXhttpUrl(url) && !isReality(url)

    @JvmStatic
    fun isVlessWsUrl(url: String) = isVlessUrl(url) && transport(url) == "ws"

    @JvmStatic
    fun isVlessWsUrlCheck(url: String) = isVlessWsUrl(url)

    @JvmStatic
    fun isVlessGrpcUrl(url: String) = isVlessUrl(url) && transport(url) == "grpc"

    @JvmStatic
    fun isVlessGrpcUrlCheck(url: String) = isVlessGrpcUrl(url)

    /** The link's query parameters, URL-decoded; the #name is not part of them. */
    @JvmStatic
    fun parseQueryParam(url: String): Map<String, String> =
        url.trim().substringBefore('#').substringAfter('?', "").split('&').filter { '=' in it }
            .associate { decode(it.substringBefore('=')) to decode(it.substringAfter('=')) }

    private fun transport(url: String) = parseQueryParam(url)["type"]?.lowercase() ?: "tcp"

    /**
     * equals on a nullable String returns false for a missing security parameter rather than
     * throwing.
     */
    private fun isReality(url: String) = parseQueryParam(url)["security"].equals("reality", ignoreCase = true)

    /**
     * A malformed escape such as a lone % makes URLDecoder throw, and the raw text is kept
     * instead; URLDecoder also turns + into a space.
     */
    private fun decode(s: String) = runCatching { URLDecoder.decode(s, "UTF-8") }.getOrDefault(s)

    /** Standard or URL-safe Base64, with or without padding. */
    private fun decodeBase64(text: String): String {
        // Whitespace is removed so that line-wrapped Base64 decodes; the URL-safe alphabet is
        // mapped to the standard one and padding is stripped, to be rebuilt below.
        val s = text.filterNot { it.isWhitespace() }.replace('-', '+').replace('_', '/').trimEnd('=')
        // Pads back to a multiple of four: a 10-character body gives (10+3)/4*4 = 12, so two '='
        // are added; a body of length 4n+1 still throws, and callers catch that.
        return String(Base64.getDecoder().decode(s.padEnd((s.length + 3) / 4 * 4, '=')), Charsets.UTF_8)
    }

    /**
     * Returns the whole Xray config, or null when no link in the subscription can be built.
     * preferredProtocol (vless, vmess, hysteria2/hy2, reality, xhttp) picks the first link of that kind.
     */
    @JvmStatic
    fun buildConfig(context: Context, rawSubscription: String, ruRouting: Boolean, preferredProtocol: String?): String? {
        val text = rawSubscription.trim()
        // Text with :// anywhere in it is read as plain links; otherwise it is tried as Base64,
        // and if decoding fails it is kept as it is. Blank lines are dropped.
        val links = (if ("://" in text) text else runCatching { decodeBase64(text) }.getOrDefault(text))
            .lines().map { it.trim() }.filter { it.isNotEmpty() }
        // With a null or unknown protocol name, isKind matches nothing and plain link order
        // decides.
        val preferred = preferredProtocol?.trim()?.lowercase()
        // Preferred links come first and the whole list follows. With preferred xhttp and links
        // [vmess, vless-xhttp], vless-xhttp is tried first and vmess is tried after it. null is
        // returned only when every link fails.
        val proxy = (links.filter { preferred != null && isKind(it, preferred) } + links)
            .firstNotNullOfOrNull { outbound(it) } ?: return null

        val servers = JSONArray()
        DNS_SERVERS.mapNotNull { CustomDnsServerFactory.create(it) }.forEach { servers.put(it) }
        val dns = JSONObject().put("servers", servers)
        // configureDns gets the dns object before it goes into the config, so anything it adds
        // ends up in the output.
        XrayDnsResolver.INSTANCE.configureDns(dns)

        // proxy is tagged in place, then copied through its JSON text for proxy-udp, so the two
        // outbounds are separate objects with the same settings.
        val outbounds = JSONArray()
            .put(proxy.put("tag", "proxy"))
            // UDP that AdBlockAllowlist and the last rule send to proxy-udp goes to the same server.
            .put(JSONObject(proxy.toString()).put("tag", "proxy-udp"))
            .put(JSONObject().put("tag", "direct").put("protocol", "freedom"))
            .put(JSONObject().put("tag", "blocked-ads").put("protocol", "blackhole"))
            .put(JSONObject().put("tag", "blocked-custom").put("protocol", "blackhole"))
        // XrayDnsResolver receives the array after the five fixed tags are in it.
        XrayDnsResolver.INSTANCE.addOutbound(outbounds)

        // Rules match in order: XrayDnsResolver's and AdBlockAllowlist's rules come before the two
        // block lists, then the direct routes, and the two network catch-alls come last.
        val rules = JSONArray()
        XrayDnsResolver.INSTANCE.addRoutingRule(rules)
        AdBlockAllowlist.INSTANCE.addRoutingRules(rules, true)
        rules.put(rule("blocked-ads", "domain", "geosite:category-ads-all"))
        rules.put(rule("blocked-custom", "domain", CUSTOM_BLOCK_LIST))
        // With ruRouting, category-ru domains, names ending in .ru, .su or the punycode TLD, and
        // geoip:ru addresses all bypass the proxy.
        if (ruRouting) {
            // xn--p1ai is .рф
            rules.put(rule("direct", "domain", "geosite:category-ru", "regexp:\\.(ru|su|xn--p1ai)$"))
            rules.put(rule("direct", "ip", "geoip:ru"))
        }
        // Private address ranges go direct whether or not ruRouting is on, but only after the
        // block rules have had their turn.
        rules.put(rule("direct", "ip", "geoip:private"))
        // Traffic that no rule above matched is split by network: TCP goes to proxy and UDP goes
        // to proxy-udp.
        rules.put(JSONObject().put("type", "field").put("network", "tcp").put("outboundTag", "proxy"))
        rules.put(JSONObject().put("type", "field").put("network", "udp").put("outboundTag", "proxy-udp"))

        val inbound = JSONObject().put("tag", "socks-in").put("protocol", "socks")
            .put("listen", "127.0.0.1").put("port", 10808)
            .put("settings", JSONObject().put("auth", "noauth").put("udp", true))
            .put("sniffing", JSONObject().put("enabled", true).put("destOverride", JSONArray(listOf("http", "tls", "quic"))))
        // The error log goes to xray/xray.log, the file that VpnForegroundService tails to count
        // blocked domains; toString(2) indents the output by two spaces.
        return JSONObject()
            .put("log", JSONObject().put("loglevel", "debug")
                .put("error", File(context.filesDir, "xray/xray.log").absolutePath))
            .put("dns", dns)
            .put("inbounds", JSONArray().put(inbound))
            .put("outbounds", outbounds)
            // IPIfNonMatch lets the geoip rules match domains too.
            .put("routing", JSONObject().put("domainStrategy", "IPIfNonMatch").put("rules", rules))
            .toString(2)
    }

    /**
     * rule("direct", "ip", "geoip:ru") gives {type:field, ip:[geoip:ru], outboundTag:direct};
     * several values share one array, and the rule matches when any one of them does.
     */
    private fun rule(outboundTag: String, key: String, vararg values: String) = JSONObject()
        .put("type", "field").put(key, JSONArray(values.toList())).put("outboundTag", outboundTag)

    /**
     * reality matches vless links with security=reality on any transport, while xhttp matches
     * xhttp links with or without reality.
     */
    private fun isKind(link: String, kind: String) = when (kind) {
        "vless" -> isVlessUrl(link)
        "vmess" -> isVmessUrl(link)
        "hysteria2", "hy2" -> isHysteria2Url(link)
        "reality" -> isVlessUrl(link) && isReality(link)
        "xhttp" -> isXhttpUrl(link)
        else -> false
    }

    /** The outbound for a link, or null for links the core cannot carry and for broken links. */
    private fun outbound(link: String): JSONObject? = try {
        // Naive links and unknown schemes fall through to null here without a log line.
        when {
            isVlessUrl(link) -> vless(link)
            isVmessUrl(link) -> vmess(link)
            isHysteria2Url(link) -> hysteria2(link)
            else -> null
        }
    } catch (e: Exception) {
        // Exceptions from server(), Base64, JSON or streamSettings() end up here, so one broken
        // line never keeps buildConfig from trying the next.
        Log.w(TAG, "Link skipped: ${e.message}")
        null
    }

    private class Server(val user: String, val host: String, val port: Int)

    /** user@host:port of a link; [v6] hosts allowed, port 443 when none is given. */
    private fun server(link: String): Server {
        val rest = link.trim().substringBefore('#').substringBefore('?').substringAfter("://").trimEnd('/')
        /**
         * Splitting at the last @ keeps a user part that itself contains @ in one piece.
         */
        val hostPort = rest.substringAfterLast('@')
        /**
         * For [2001:db8::1]:8443 the brackets give the host 2001:db8::1; without brackets,
         * everything before the last colon is the host, and with no colon at all the whole string
         * is.
         */
        val host = if (hostPort.startsWith("[")) hostPort.substringAfter('[').substringBefore(']')
        else hostPort.substringBeforeLast(':')
        /**
         * A link without @ gives an empty user, which the require rejects; the user is
         * URL-decoded, so %40 becomes @.
         */
        val user = decode(rest.substringBeforeLast('@', ""))
        require(host.isNotEmpty() && user.isNotEmpty()) { "link without host or user" }
        /**
         * The port is the digits after the last colon; it is 443 when they are missing or do not
         * parse. For example, [::1] leaves "1]", which fails toIntOrNull.
         */
        return Server(user, host, hostPort.substringAfterLast(':', "").toIntOrNull() ?: 443)
    }

    /**
     * The vnext shape shared by vless and vmess outbounds: one server with one user.
     */
    private fun vnext(protocol: String, host: String, port: Int, user: JSONObject) = JSONObject()
        .put("protocol", protocol)
        .put("settings", JSONObject().put("vnext", JSONArray().put(
            JSONObject().put("address", host).put("port", port).put("users", JSONArray().put(user)))))

    private fun vless(link: String): JSONObject {
        val s = server(link)
        val p = parseQueryParam(link)
        // encryption defaults to none and flow to an empty string when the link leaves them out.
        val user = JSONObject().put("id", s.user).put("encryption", p["encryption"] ?: "none").put("flow", p["flow"] ?: "")
        return vnext("vless", s.host, s.port, user).put("streamSettings", streamSettings(p, s.host))
    }

    /** vmess://Base64 of the JSON link (add, port, id, aid, scy, net, host, path, tls, sni, alpn, fp). */
    private fun vmess(link: String): JSONObject {
        // The text after :// must decode to a JSON object; getString throws on a missing add or
        // id, and outbound() turns that into a skipped link.
        val j = JSONObject(decodeBase64(link.trim().substringAfter("://")))
        val host = j.getString("add")
        // The vmess fields are mapped onto vless query names so that streamSettings() serves both.
        // path feeds both path and serviceName. Empty values are dropped so the defaults apply,
        // and any tls value other than exactly "tls" becomes none.
        val p = mapOf(
            "type" to j.optString("net"), "security" to if (j.optString("tls") == "tls") "tls" else "none",
            "sni" to j.optString("sni"), "host" to j.optString("host"), "path" to j.optString("path"),
            "serviceName" to j.optString("path"), "alpn" to j.optString("alpn"), "fp" to j.optString("fp"),
        ).filterValues { it.isNotEmpty() }
        // optInt gives 0 for a missing aid, and the port below defaults to 443; scy defaults to
        // auto.
        val user = JSONObject().put("id", j.getString("id")).put("alterId", j.optInt("aid"))
            .put("security", j.optString("scy").ifEmpty { "auto" })
        return vnext("vmess", host, j.optInt("port", 443), user).put("streamSettings", streamSettings(p, host))
    }

    /** hysteria2://auth@host:port/?sni=&insecure=1; Xray's hysteria outbound, version 2, over TLS with h3. */
    private fun hysteria2(link: String): JSONObject {
        // The auth is the user part before @, so a hysteria2 link without one fails in server().
        val s = server(link)
        val p = parseQueryParam(link)
        // sni falls back to the host; only insecure=1 exactly turns certificate checks off.
        val tls = JSONObject().put("serverName", p["sni"] ?: s.host).put("alpn", JSONArray().put("h3"))
            .put("allowInsecure", p["insecure"] == "1")
        return JSONObject().put("protocol", "hysteria")
            .put("settings", JSONObject().put("version", 2).put("address", s.host).put("port", s.port))
            .put("streamSettings", JSONObject().put("network", "hysteria")
                .put("hysteriaSettings", JSONObject().put("version", 2).put("auth", s.user))
                .put("security", "tls").put("tlsSettings", tls))
    }

    private fun streamSettings(p: Map<String, String>, host: String): JSONObject {
        // Values are lowercased before matching, so type=WS works; a missing type means tcp, and a
        // missing security means none.
        val network = p["type"]?.lowercase() ?: "tcp"
        val security = p["security"]?.lowercase() ?: "none"
        val settings = JSONObject().put("network", network).put("security", security)
        // The server name is the sni if given, then the host header, then the server address.
        val serverName = p["sni"] ?: p["host"] ?: host
        // Any security other than none, tls and reality throws. reality requires pbk. A null alpn
        // removes the key; "h2,http/1.1" becomes ["h2","http/1.1"].
        when (security) {
            "none" -> {}
            "tls" -> settings.put("tlsSettings", JSONObject().put("serverName", serverName)
                .put("fingerprint", p["fp"] ?: "chrome")
                .put("alpn", p["alpn"]?.let { JSONArray(it.split(',')) }))
            "reality" -> settings.put("realitySettings", JSONObject().put("serverName", serverName)
                .put("fingerprint", p["fp"] ?: "chrome")
                .put("publicKey", requireNotNull(p["pbk"]) { "reality link without pbk" })
                .put("shortId", p["sid"] ?: "").put("spiderX", p["spx"] ?: ""))
            else -> throw IllegalArgumentException("unsupported security $security")
        }
        // ws and xhttp default to path /. grpc multiMode is on only for mode=multi. xhttp mode
        // defaults to auto. Any other network throws, and the link is skipped.
        when (network) {
            "tcp" -> {}
            "ws" -> settings.put("wsSettings", JSONObject().put("path", p["path"] ?: "/").put("host", p["host"] ?: ""))
            "grpc" -> settings.put("grpcSettings", JSONObject().put("serviceName", p["serviceName"] ?: "")
                .put("multiMode", p["mode"] == "multi"))
            "xhttp" -> settings.put("xhttpSettings", JSONObject().put("path", p["path"] ?: "/")
                .put("host", p["host"] ?: "").put("mode", p["mode"] ?: "auto"))
            else -> throw IllegalArgumentException("unsupported transport $network")
        }
        return settings
    }
}

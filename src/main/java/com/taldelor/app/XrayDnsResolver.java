/*
 * Builds three pieces of an Xray JSON configuration that refer to each other by tag. The DNS
 * section is tagged DNS_ENGINE_TAG, the DNS outbound is tagged DNS_HIJACK_TAG, and the routing
 * rule sends matching traffic to that outbound. Each method edits the object or array passed in.
 */
package com.taldelor.app;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class XrayDnsResolver {
    private XrayDnsResolver() {
        super();
    }

    public static final XrayDnsResolver INSTANCE = new XrayDnsResolver();

    public static final String DNS_ENGINE_TAG = "dns-in";

    public static final String DNS_HIJACK_TAG = "dns-hijack";

    /**
     * Tags the DNS engine DNS_ENGINE_TAG; stale answers are served up to 1200 s past their TTL.
     */
    public final void configureDns(JSONObject dns) throws JSONException {
        // put replaces any value already stored under these keys, so earlier settings for them are
        // overwritten.
        dns.put("tag", DNS_ENGINE_TAG);
        dns.put("disableCache", false);
        dns.put("serveStale", true);
        dns.put("serveExpiredTTL", 1200);
        dns.put("enableParallelQuery", false);
        dns.put("useSystemHosts", false);
    }

    public final void addOutbound(JSONArray outbounds) throws JSONException {
        JSONObject dnsOut = new JSONObject();
        dnsOut.put("tag", DNS_HIJACK_TAG);
        dnsOut.put("protocol", "dns");
        JSONObject settings = new JSONObject();
        JSONArray rules = new JSONArray();
        // The hijack rule, limited to the listed query types, comes before the catch-all direct
        // rule, which has no match fields.
        rules.put(new JSONObject().put("action", "hijack").put("qType", "1,28"));
        rules.put(new JSONObject().put("action", "direct"));
        settings.put("rules", rules);
        dnsOut.put("settings", settings);
        outbounds.put(dnsOut);
    }

    /**
     * Sends port-53 TCP and UDP from "socks-in" to the DNS_HIJACK_TAG outbound.
     */
    public final void addRoutingRule(JSONArray rules) throws JSONException {
        JSONObject rule = new JSONObject();
        rule.put("type", "field");
        rule.put("inboundTag", new JSONArray().put("socks-in"));
        rule.put("network", "tcp,udp");
        rule.put("port", "53");
        rule.put("outboundTag", DNS_HIJACK_TAG);
        // Appended after any rules already in the array.
        rules.put(rule);
    }
}

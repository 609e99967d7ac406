/*
 * Holds a fixed list of host names and appends routing rules for them to a caller's JSON rule
 * array, sending those hosts to the "proxy" outbound. With enabled set it also routes their UDP
 * traffic to "proxy-udp". Each host is written with a "full:" prefix, the full-name match form of
 * this rule syntax.
 */
package com.taldelor.app;

import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import kotlin.collections.CollectionsKt;

public final class AdBlockAllowlist {
    public static final AdBlockAllowlist INSTANCE = new AdBlockAllowlist();

    /**
     * Order here is the order of every domain array written below.
     */
    private static final List<String> proxyDomains = CollectionsKt.listOf(new String[]{"play.googleapis.com", "playgateway-pa.googleapis.com", "deviceintegritytokens-pa.googleapis.com", "notifications-pa.googleapis.com", "youtubei.googleapis.com", "www.googleapis.com", "photosdata-pa.googleapis.com", "workspacevideo-pa.googleapis.com", "mobilemaps-pa-gz.googleapis.com", "www.gstatic.com", "fonts.googleapis.com", "connectivitycheck.gstatic.com", "redirector.gvt1.com", "geller-pa.googleapis.com", "firebaseremoteconfig.googleapis.com"});

    private AdBlockAllowlist() {
    }

    public final List<String> domains() {
        // Returns a new list each time, so callers cannot change the shared one.
        return CollectionsKt.toList(proxyDomains);
    }

    public final void addRoutingRules(JSONArray rules, boolean enabled) throws JSONException {
        // With an empty list no rule is added, so a rule with an empty domain array is never
        // written.
        if (proxyDomains.isEmpty()) {
            return;
        }
        // Enabled gives two rules split by network: tcp to "proxy" and udp to "proxy-udp".
        // Disabled gives one rule with no network field.
        if (enabled) {
            JSONObject tcpRule = new JSONObject();
            tcpRule.put("type", "field");
            tcpRule.put("network", "tcp");
            tcpRule.put("outboundTag", "proxy");
            // A fresh array is built for each rule rather than one array shared by two JSON
            // objects.
            tcpRule.put("domain", exactDomainsJson());
            rules.put(tcpRule);

            JSONObject udpRule = new JSONObject();
            udpRule.put("type", "field");
            udpRule.put("network", "udp");
            udpRule.put("outboundTag", "proxy-udp");
            udpRule.put("domain", exactDomainsJson());
            rules.put(udpRule);
        } else {
            JSONObject rule = new JSONObject();
            rule.put("type", "field");
            rule.put("outboundTag", "proxy");
            rule.put("domain", exactDomainsJson());
            rules.put(rule);
        }
    }

    private final JSONArray exactDomainsJson() {
        JSONArray domains = new JSONArray();
        Iterator<String> it = proxyDomains.iterator();
        while (it.hasNext()) {
            domains.put("full:" + it.next());
        }
        return domains;
    }
}

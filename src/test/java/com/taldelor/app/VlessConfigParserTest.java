/*
 * Tests VlessConfigParser two ways. One covers its static link classifiers and query parsing,
 * called directly on sample links. The other covers building the xray config.json from a
 * subscription, both through buildConfig and through saveSubscription on the vpn_service channel,
 * checking which link is chosen and how its fields land in the first outbound.
 */
package com.taldelor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VlessConfigParserTest {
    private static final String CHANNEL = "com.taldelor/vpn_service";
    /**
     * A REALITY link with no type parameter, plus sni, sid and flow; the tests expect it to count
     * as default tcp and to be the link chosen when no protocol is preferred.
     */
    private static final String REALITY = "vless://11111111-2222-3333-4444-555555555555@vless.example.com:443"
            + "?security=reality&pbk=MadeUpPublicKey&sni=www.example.com&sid=ab12&flow=xtls-rprx-vision#Reality";
    /**
     * A Hysteria2 link using the short hy2 scheme, with the auth in the user part.
     */
    private static final String HY2 = "hy2://made-up-auth@hy.example.com:8443/?sni=hy.example.com#Hy2";

    @Test
    public void linkTestsFollowSchemeAndQuery() {
        String tcp = "vless://u@example.com:443?type=tcp&security=reality&pbk=k";
        String xhttpReality = "vless://u@example.com:443?type=xhttp&security=reality&pbk=k";
        String xhttpTls = "vless://u@example.com:443?type=xhttp&security=tls";
        // The path is percent-encoded and the fragment holds an encoded name; both test decoding.
        String ws = "vless://u@example.com:443?type=ws&security=tls&path=%2Fws%3Fed%3D2048#a%20name";
        String grpc = "vless://u@example.com:443?type=grpc&security=none&serviceName=svc";

        // Only REALITY, not the tcp link with an explicit type=tcp, counts as default tcp, though
        // both count as REALITY tcp.
        assertTrue(VlessConfigParser.isRealityDefaultTcpUrl(REALITY));
        assertTrue(VlessConfigParser.isRealityTcpUrl(tcp));
        assertFalse(VlessConfigParser.isRealityDefaultTcpUrl(tcp));
        assertTrue(VlessConfigParser.isVlessTcpUrl(REALITY));
        assertFalse(VlessConfigParser.isVlessTcpUrl(ws));
        // type=xhttp with reality is not a REALITY tcp link.
        assertFalse(VlessConfigParser.isRealityTcpUrl(xhttpReality));

        // The xhttp checks separate REALITY from other security: tls xhttp is non-REALITY, and
        // REALITY with no type is not xhttp.
        assertTrue(VlessConfigParser.isRealityXhttpLink(xhttpReality));
        assertFalse(VlessConfigParser.isXhttpNonRealityUrl(xhttpReality));
        assertTrue(VlessConfigParser.isXhttpNonRealityUrl(xhttpTls));
        assertFalse(VlessConfigParser.isRealityXhttpUrl(xhttpTls));
        assertTrue(VlessConfigParser.isXhttpUrl(xhttpTls));
        assertFalse(VlessConfigParser.isXhttpUrl(REALITY));

        // The ws and grpc checks each reject the other transport.
        assertTrue(VlessConfigParser.isVlessWsUrlCheck(ws));
        assertFalse(VlessConfigParser.isVlessWsUrl(grpc));
        assertTrue(VlessConfigParser.isVlessGrpcUrlCheck(grpc));
        assertFalse(VlessConfigParser.isVlessGrpcUrl(ws));
        // Values are percent-decoded: "%2Fws%3Fed%3D2048" becomes "/ws?ed=2048".
        assertEquals("/ws?ed=2048", VlessConfigParser.parseQueryParam(ws).get("path"));
        // Three entries (type, security and path); the fragment after # is not a query parameter.
        assertEquals(3, VlessConfigParser.parseQueryParam(ws).size());

        assertTrue(VlessConfigParser.isHysteria2Link("hysteria2://a@example.com:443"));
        assertTrue(VlessConfigParser.isHysteria2Url(HY2));
        assertTrue(VlessConfigParser.isVmessUrlCheck("vmess://e30="));
        assertFalse(VlessConfigParser.isVlessUrl("vmess://e30="));
        // naive+https links count as naive proxy links and pass isVpnUrlCheck.
        assertTrue(VlessConfigParser.isNaiveProxyUrl("naive+https://u:p@example.com"));
        assertTrue(VlessConfigParser.isVpnUrlCheck("naive+https://u:p@example.com"));
        assertTrue(VlessConfigParser.isVpnUrl(HY2));
        // isVpnUrl accepts HY2 but not a trojan link.
        assertFalse(VlessConfigParser.isVpnUrl("trojan://p@example.com:443"));
    }

    @Test
    public void saveSubscriptionPicksThePreferredLinkOfABase64Subscription() throws Exception {
        DartSide dart = new DartSide();
        // URL-safe Base64 without padding, holding two links with CRLF and LF line ends, so the
        // decoding and line splitting are both exercised.
        String raw = Base64.getUrlEncoder().withoutPadding()
                .encodeToString((REALITY + "\r\n" + HY2 + "\n").getBytes(StandardCharsets.UTF_8));
        Map<String, Object> args = new HashMap<>();
        args.put("rawSubscription", raw);
        args.put("ruRouting", true);
        // The preferred protocol picks the Hysteria2 link even though the REALITY link comes
        // first.
        args.put("preferredProtocol", "hysteria2");

        assertEquals(Boolean.TRUE, dart.call(CHANNEL, "saveSubscription", args).value);
        File file = new File(dart.activity.getFilesDir(), "xray/config.json");
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        assertTrue(text.contains("geoip:ru"));
        // The chosen link becomes the first outbound, tagged "proxy", with protocol "hysteria" and
        // host, port 8443 and auth taken from the link.
        JSONObject proxy = new JSONObject(text).getJSONArray("outbounds").getJSONObject(0);
        assertEquals("proxy", proxy.getString("tag"));
        assertEquals("hysteria", proxy.getString("protocol"));
        assertEquals("hy.example.com", proxy.getJSONObject("settings").getString("address"));
        assertEquals(8443, proxy.getJSONObject("settings").getInt("port"));
        assertEquals("made-up-auth", proxy.getJSONObject("streamSettings").getJSONObject("hysteriaSettings").getString("auth"));
    }

    @Test
    public void realityLinkBecomesTheProxyOutbound() throws Exception {
        // No preferred protocol: the first link that can be built; naive and broken links are passed over.
        String subscription = "naive+https://u:p@naive.example.com\nvless://u@example.com:443?security=reality\n"
                + REALITY + "\n" + HY2;
        // Arguments: context, subscription text, ruRouting false, no preferred protocol.
        JSONObject config = new JSONObject(VlessConfigParser.buildConfig(RuntimeEnvironment.getApplication(), subscription, false, null));
        JSONObject proxy = config.getJSONArray("outbounds").getJSONObject(0);
        assertEquals("vless", proxy.getString("protocol"));
        // The VLESS server goes under settings.vnext[0], with flow on its first user.
        JSONObject server = proxy.getJSONObject("settings").getJSONArray("vnext").getJSONObject(0);
        assertEquals("vless.example.com", server.getString("address"));
        assertEquals("xtls-rprx-vision", server.getJSONArray("users").getJSONObject(0).getString("flow"));
        JSONObject stream = proxy.getJSONObject("streamSettings");
        // No type in the link gives network "tcp"; pbk, sni and sid map to publicKey, serverName
        // and shortId.
        assertEquals("tcp", stream.getString("network"));
        assertEquals("reality", stream.getString("security"));
        JSONObject reality = stream.getJSONObject("realitySettings");
        assertEquals("MadeUpPublicKey", reality.getString("publicKey"));
        assertEquals("www.example.com", reality.getString("serverName"));
        assertEquals("ab12", reality.getString("shortId"));
        // A second outbound is tagged proxy-udp.
        assertEquals("proxy-udp", config.getJSONArray("outbounds").getJSONObject(1).getString("tag"));
        // ruRouting false leaves out the geoip:ru rule.
        assertFalse(config.toString().contains("geoip:ru"));
    }

    @Test
    public void saveSubscriptionRepliesFalseWithoutAUsableLink() {
        DartSide dart = new DartSide();
        Map<String, Object> args = new HashMap<>();
        // A blank subscription replies false.
        args.put("rawSubscription", "   ");
        assertEquals(Boolean.FALSE, dart.call(CHANNEL, "saveSubscription", args).value);
        // A naive link and a line that is not a link give nothing buildable, so the reply is also
        // false.
        args.put("rawSubscription", "naive+https://u:p@naive.example.com\nnot a link\n");
        assertEquals(Boolean.FALSE, dart.call(CHANNEL, "saveSubscription", args).value);
        // No config file is written when no link is used.
        assertFalse(new File(dart.activity.getFilesDir(), "xray/config.json").exists());
    }
}

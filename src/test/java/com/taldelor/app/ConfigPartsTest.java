/*
 * Checks two input parsers: AwgConfigParser turning an AmneziaWG INI into a WireguardConfig, and
 * CustomDnsServerFactory turning a user-typed DNS address into a JSON server entry, or null when
 * the form is not accepted. Both are called directly through their Kotlin object INSTANCE under
 * Robolectric, with no activity involved.
 */
package com.taldelor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.taldelor.app.wireguard.AwgConfigParser;
import com.taldelor.app.wireguard.WireguardConfig;

import java.util.Base64;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConfigPartsTest {
    @Test
    public void awgIniParsesAndAMissingKeyGivesNull() {
        // The key bytes count up 0..31 for the private key and down 255..224 for the public key,
        // so each Base64 line has a known value whose hex form can be checked exactly.
        byte[] priv = new byte[32];
        byte[] pub = new byte[32];
        for (int i = 0; i < 32; i++) {
            priv[i] = (byte) i;
            pub[i] = (byte) (0xff - i);
        }
        String privateKey = "PrivateKey = " + Base64.getEncoder().encodeToString(priv);
        String publicKey = "PublicKey = " + Base64.getEncoder().encodeToString(pub);
        String endpoint = "Endpoint = 10.8.0.1:51820";
        // The head ends at the [Peer] header with no peer lines, so each case appends PublicKey
        // and Endpoint, or leaves one of them out.
        String head = "# made-up tunnel\n[Interface]\n" + privateKey + "\nAddress = 10.8.0.2/32\nMTU = 1420\n"
                + "Jc = 4\nJmin = 40\nJmax = 70\nS1 = 15\nS2 = 25\nH1 = 11\n[Peer]\n";

        WireguardConfig config = AwgConfigParser.INSTANCE.parseIni(head + publicKey + "\n" + endpoint + "\n");
        // jc is a nullable Kotlin Int, so the getter returns a boxed Integer and the comparison
        // must use Integer.valueOf.
        assertEquals(Integer.valueOf(4), config.getJc());
        assertEquals(1420, config.getMtu());
        assertEquals("10.8.0.1:51820", config.getEndpoint());
        // The Base64 private key comes back as lowercase hex: bytes 0x00, 0x01 … 0x1f give
        // "000102…1f", two digits per byte, 64 in all.
        assertEquals("000819304d06603ce44daf5fc05ed62e689b1ee62bc7f7831c7e8cec6557a7c0", config.getPrivateKeyHex());
        // Leaving out PublicKey makes parseIni return null rather than a config with an empty key;
        // the next line shows the same for a missing Endpoint.
        assertNull(AwgConfigParser.INSTANCE.parseIni(head + endpoint + "\n"));
        assertNull(AwgConfigParser.INSTANCE.parseIni(head + publicKey + "\n"));
    }

    @Test
    public void customDnsServerAcceptsDohAndIpAddresses() throws Exception {
        // Surrounding spaces are trimmed, and a DoH URL gets no "port" entry.
        JSONObject doh = CustomDnsServerFactory.INSTANCE.create("  https://dns.example.com/dns-query ", false);
        assertEquals("https://dns.example.com/dns-query", doh.getString("address"));
        assertFalse(doh.has("port"));
        assertEquals(false, doh.getBoolean("skipFallback"));
        // A bare IPv4 address gets port 53, and skipFallback echoes the second argument.
        JSONObject ipv4 = CustomDnsServerFactory.INSTANCE.create("192.168.1.1", true);
        assertEquals("192.168.1.1", ipv4.getString("address"));
        assertEquals(53, ipv4.getInt("port"));
        assertEquals(true, ipv4.getBoolean("skipFallback"));
        // A bare IPv6 address also gets port 53.
        assertEquals(53, CustomDnsServerFactory.INSTANCE.create("fd00::53", false).getInt("port"));
    }

    @Test
    public void customDnsServerRejectsOtherForms() throws Exception {
        // Rejected, in order: blank input, a URL with user info, a port above 65535, a host name
        // that is neither a URL nor an IP, an IPv4 octet of 256, and IPv6 with two "::".
        for (String address : new String[] {"   ", "https://user@dns.example.com/dns-query",
                "https://dns.example.com:70000/dns-query", "dns.example.com", "1.2.3.256", "fd00::1::53"}) {
            // The address is the assertion message, so a failure names the form that was accepted.
            assertNull(address, CustomDnsServerFactory.INSTANCE.create(address, false));
        }
    }
}

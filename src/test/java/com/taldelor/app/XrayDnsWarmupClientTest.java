/*
 * Tests the DNS warm-up client, the latency probe and the warm-up scheduler against a local server
 * on port 10808. A daemon acceptor thread serves one connection at a time with serve. serve
 * answers the SOCKS5 greeting and CONNECT, then one length-prefixed DNS query, choosing the answer
 * from the query's first label. socksMethod, connectRequest and queried are shared between that
 * thread and the test thread, so the tests poll them with waitFor.
 */
package com.taldelor.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * queryA, the cache-hit latency probe and the warm-up, against a SOCKS5 server with a DNS-over-TCP
 * responder behind it on 127.0.0.1:10808, playing the core.
 */
@RunWith(RobolectricTestRunner.class)
public class XrayDnsWarmupClientTest {
    private ServerSocket server;
    private Thread acceptor;
    /**
     * Method returned in the greeting: 0 accepts without authentication, while 0xff (no acceptable
     * method in SOCKS5) makes serve stop after the greeting.
     */
    private volatile int socksMethod = 0;
    /**
     * The last CONNECT request seen: version, command, reserved, address type, four IPv4 bytes and
     * a two-byte port.
     */
    private volatile byte[] connectRequest;
    /**
     * First labels of the names queried, in order; a copy-on-write list because the acceptor
     * thread writes it while tests read it.
     */
    private final List<String> queried = new CopyOnWriteArrayList<>();

    @Before
    public void startResponder() throws Exception {
        // Bound on loopback at the fixed port the client connects to; it fails if a previous
        // test's socket still holds the port.
        server = new ServerSocket(10808, 10, InetAddress.getByName("127.0.0.1"));
        acceptor = new Thread(() -> {
            while (!server.isClosed()) {
                try (Socket socket = server.accept()) {
                    serve(new DataInputStream(socket.getInputStream()), new DataOutputStream(socket.getOutputStream()));
                } catch (Exception e) {
                    // closed by the test or by the client
                }
            }
        });
        acceptor.setDaemon(true);
        acceptor.start();
    }

    @After
    public void stopResponder() throws Exception {
        server.close();
        // The port is free only once the thread blocked in accept has left it.
        acceptor.join(5_000);
    }

    private void serve(DataInputStream in, DataOutputStream out) throws Exception {
        // Expects a three-byte greeting: version, a method count and exactly one method.
        in.readFully(new byte[3]);
        out.write(new byte[]{5, (byte) socksMethod});
        // On a refused method, returning closes the socket, so the client sees the SOCKS exchange
        // fail.
        if (socksMethod != 0) return;
        // A CONNECT request with an IPv4 address is exactly 10 bytes.
        byte[] request = new byte[10];
        in.readFully(request);
        connectRequest = request;
        out.write(new byte[]{5, 0, 0, 1, 0, 0, 0, 0, 0, 0});
        // DNS over TCP prefixes each message with a two-byte length.
        byte[] query = new byte[in.readUnsignedShort()];
        in.readFully(query);
        // The first label of the name picks the answer: "nx" NXDOMAIN, "fail" SERVFAIL, else one A record.
        String label = new String(query, 13, query[12]);
        queried.add(label);
        // As the core does, a name served from its cache is logged as a cache hit.
        if (label.equals("hit")) {
            DnsMonitor.onGoLogLine("app/dns: UDP:127.0.0.1:53 cache HIT: hit.example.org -> [127.0.0.1]");
        }
        int rcode = label.equals("nx") ? 3 : label.equals("fail") ? 2 : 0;
        // The response reuses the query's ID and question and grows by 16 bytes only when an
        // answer is added.
        byte[] response = Arrays.copyOf(query, query.length + (rcode == 0 ? 16 : 0));
        // 0x81 marks the message as a response and keeps recursion desired; the next byte sets
        // recursion available plus the rcode.
        response[2] = (byte) 0x81;
        response[3] = (byte) (0x80 | rcode);
        if (rcode == 0) {
            // Sets the answer count to 1.
            response[7] = 1;
            // Answer record: a pointer to the question name at offset 12, type A, class IN, TTL 60
            // and a 4-byte address of 127.0.0.1.
            System.arraycopy(new byte[]{(byte) 0xc0, 12, 0, 1, 0, 1, 0, 0, 0, 60, 0, 4, 127, 0, 0, 1}, 0, response, query.length, 16);
        }
        out.writeShort(response.length);
        out.write(response);
        out.flush();
    }

    @Test
    public void queryA_resolvesThroughSocksToTheCoreDns() {
        // A mixed-case name with a trailing dot must still resolve.
        XrayDnsWarmupClient.Result result = XrayDnsWarmupClient.INSTANCE.queryA("Example.ORG.");

        assertEquals(XrayDnsWarmupClient.Status.SUCCESS, result.getStatus());
        assertEquals(Integer.valueOf(0), result.getRcode());
        assertEquals(1, result.getAnswerCount());
        // CONNECT to the DNS address of the tunnel, 10.0.0.2:53
        assertArrayEquals(new byte[]{5, 1, 0, 1, 10, 0, 0, 2, 0, 53}, connectRequest);
    }

    @Test
    public void queryA_mapsFailures() {
        // NXDOMAIN counts as a completed lookup, while SERVFAIL is a DNS error that is not
        // completed.
        XrayDnsWarmupClient.Result nx = XrayDnsWarmupClient.INSTANCE.queryA("nx.example.org");
        assertEquals(XrayDnsWarmupClient.Status.NXDOMAIN, nx.getStatus());
        assertEquals(true, nx.getCompleted());
        XrayDnsWarmupClient.Result fail = XrayDnsWarmupClient.INSTANCE.queryA("fail.example.org");
        assertEquals(XrayDnsWarmupClient.Status.DNS_ERROR, fail.getStatus());
        assertEquals(false, fail.getCompleted());
        assertEquals(XrayDnsWarmupClient.Status.INVALID_DOMAIN, XrayDnsWarmupClient.INSTANCE.queryA("bad..name").getStatus());
        // From here, the server refuses every SOCKS method, so the query ends with SOCKS_ERROR.
        socksMethod = 0xff;
        assertEquals(XrayDnsWarmupClient.Status.SOCKS_ERROR, XrayDnsWarmupClient.INSTANCE.queryA("example.org").getStatus());
    }

    @Test
    public void aCacheHitStartsAProbeWhoseConfirmedHitIsSampledButNotCounted() throws Exception {
        // Both monitors keep static counts, so they are cleared before counting.
        DnsMonitor.reset();
        DnsCacheLatencyProbe.reset();
        // A probe runs at most once every 10 s of the device's clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        // This hit starts a probe, which queries "hit" through the responder; the responder then
        // logs a second hit for that name.
        DnsMonitor.onGoLogLine("app/dns: UDP:127.0.0.1:53 cache HIT: hit.example.org -> [127.0.0.1]");
        assertTrue(waitFor(() -> DnsCacheLatencyProbe.sampleCount() == 1, 5_000));
        assertEquals(List.of("hit"), queried);
        // The probe's confirmed hit is kept as one latency sample, while the hit total stays at 1,
        // the triggering line only.
        assertEquals(1L, DnsMonitorDashboard.snapshot(200).get("hitSamples"));
        assertEquals(1L, DnsMonitor.snapshot(200).get("totalCacheHits"));
    }

    @Test
    public void warmUpQueriesTheLearnedDomainsOnceTheTunSessionHasRun() throws Exception {
        DnsCacheWarmup.initialize(RuntimeEnvironment.getApplication());
        DnsCacheWarmup.onNaturalDomain("warm.example.org");
        // A domain that keeps failing is given up after three attempts, whatever its place.
        DnsCacheWarmup.onNaturalDomain("fail.example.org");
        // Marks the VPN as running, as a real tun session would.
        VpnForegroundService.Companion.setRunning(true);
        try {
            DnsCacheWarmup.onTunStarted(RuntimeEnvironment.getApplication());
            // Waits past the start delay for one query of the good domain and three of the failing
            // one.
            assertTrue(waitFor(() -> queried.contains("warm") && Collections.frequency(queried, "fail") == 3,
                    DnsCacheWarmup.START_DELAY_MS + 10_000));
            // Two more seconds must bring no fourth attempt on the failing domain.
            Thread.sleep(2_000);
            assertEquals(3, Collections.frequency(queried, "fail"));
        } finally {
            // Resets the shared static state even when an assertion fails, so later tests start
            // clean.
            DnsCacheWarmup.onTunStopped();
            VpnForegroundService.Companion.setRunning(false);
        }
    }

    /**
     * Polls every 20 ms on the wall clock, not the Robolectric clock, and checks once more after
     * the deadline.
     */
    private static boolean waitFor(BooleanSupplier done, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        return done.getAsBoolean();
    }
}

/*
 * Drives VpnForegroundService under Robolectric through the same method channel the Dart side
 * calls, with the DartSide helper sending the calls, collecting events and polling conditions.
 * Before each test, a subscription is saved and start is called, and setup waits until the service
 * runs and its core startup callback has passed on the worker. After each test, stop is called and
 * the helper waits for the service to stop itself. In between, the tests check the foreground and
 * wake-lock state, traffic read from the tun file, core log lines turned into blocked-domain and
 * monitor data, and core replacement counted by a generation number.
 */
package com.taldelor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.Network;

import com.taldelor.app.shadows.ShadowVpnServiceBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import libv2ray.CoreCallbackHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class VpnForegroundServiceTest {
    /**
     * Method channel that every call in this class goes through.
     */
    private static final String CHANNEL = "com.taldelor/vpn_service";
    /**
     * A VLESS link using TCP and REALITY, saved as the whole raw subscription.
     */
    private static final String LINK = "vless://11111111-2222-3333-4444-555555555555@vpn.example.com:443"
            + "?type=tcp&security=reality&pbk=MadeUpPublicKey&sni=www.example.com&sid=ab12#Test";
    private DartSide dart;
    private VpnForegroundService service;
    /**
     * Events received on the VPN permission channel; a granted start yields a single true.
     */
    private List<Object> consent;

    @Before
    public void saveSubscriptionAndStart() throws Exception {
        dart = new DartSide();
        Map<String, Object> args = new HashMap<>();
        args.put("rawSubscription", LINK);
        args.put("ruRouting", false);
        // The subscription is saved before start; saveSubscription answers true on success.
        assertEquals(true, dart.call(CHANNEL, "saveSubscription", args).value);
        // Listening begins before start so that the permission result sent during start is
        // captured.
        consent = dart.listen("com.taldelor/vpn_permission_event");
        // start answers at once with "requesting_permission"; the service comes up afterwards,
        // hence the poll of up to 10 s.
        assertEquals("requesting_permission", dart.call(CHANNEL, "start", null).value);
        assertTrue(dart.await(VpnForegroundService::isRunning, 10_000));
        service = dart.service.get();
        // The start step ends after the core's startup callback: wait for the worker to pass it.
        service.getWorker().submit(() -> { }).get();
    }

    @After
    public void stopAndDestroy() {
        dart.call(CHANNEL, "stop", null);
        assertTrue(dart.await(() -> !VpnForegroundService.isRunning() && shadowOf(dart.service.get()).isStoppedBySelf(), 10_000));
        // The condition is never true, so this only waits 100 ms for late background work to
        // finish.
        dart.await(() -> false, 100);
        // The blocked count is kept on the companion and outlives the service, so it is cleared to
        // keep tests apart.
        VpnForegroundService.Companion.resetBlockedCount();
    }

    private Object call(String method, Object args) {
        return dart.call(CHANNEL, method, args).value;
    }

    @Test
    public void startRunsTheVpnInTheForeground_stopEndsIt() {
        assertEquals(List.of(true), consent);
        assertEquals(true, call("isRunning", null));
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        // The DNS warm-up is told that a tun session is active while the VPN runs, and told again
        // when it stops.
        assertTrue(DnsCacheWarmup.isTunSessionActive());

        call("stop", null);
        assertTrue(dart.await(() -> shadowOf(service).isStoppedBySelf(), 10_000));
        assertEquals(false, call("isRunning", null));
        assertTrue(shadowOf(service).isForegroundStopped());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertFalse(DnsCacheWarmup.isTunSessionActive());
        // Stopping must also unregister the network callback that the reconnect test uses.
        assertTrue(shadowOf(service.getSystemService(ConnectivityManager.class)).getNetworkCallbacks().isEmpty());
    }

    @Test
    public void bytesReadFromTheTunShowInTrafficStats() throws Exception {
        // Bytes appended to the tun file built by the shadow builder are read by the service and
        // counted as upload.
        try (FileOutputStream tun = new FileOutputStream(ShadowVpnServiceBuilder.lastTunFile(), true)) {
            tun.write(new byte[3000]);
        }
        // The read happens asynchronously, so this polls first; the exact check below then shows
        // the bytes were counted once.
        assertTrue(dart.await(() -> ((Number) stats().get("bytesUp")).longValue() >= 3000, 5_000));
        assertEquals(3000L, stats().get("bytesUp"));
        assertEquals(0L, stats().get("bytesDown"));
    }

    private Map<?, ?> stats() {
        return (Map<?, ?>) call("getTrafficStats", null);
    }

    @Test
    public void coreLogLinesFeedBlockedCountersMonitorsAndDnsCache() throws Exception {
        // The service tails this log, so appended lines are parsed as if the core wrote them.
        try (FileWriter log = new FileWriter(new File(service.getFilesDir(), "xray/xray.log"), true)) {
            // The last line brings the blocked-domain total to 2, which the wait below watches.
            for (String line : new String[]{
                    "[Debug] app/dns: UDP:192.0.2.53:53 querying DNS for: learned.example.com",
                    "[Info] [101] proxy/socks: TCP Connect request to tcp:ads.example.net:443",
                    "[Info] [101] app/dispatcher: taking detour [blocked-ads] for [tcp:ads.example.net:443]",
                    "[Info] [104] app/dispatcher: taking detour [proxy] for [tcp:www.example.com:443]",
                    "[Info] [102] app/dispatcher: taking detour [blocked-ads] for [tcp:ads.example.net:443]",
                    "[Info] [103] app/dispatcher: taking detour [blocked-custom] for [udp:track.example.org:443]"}) {
                // Each line gets the core's timestamp prefix.
                log.write("2025/01/01 10:00:00.000000 " + line + "\n");
            }
        }
        // Counts distinct blocked domains: ads.example.net (connections 101 and 102) and
        // track.example.org; the proxy detour is not counted.
        assertTrue(dart.await(() -> Integer.valueOf(2).equals(call("getBlockedDomainsTotal", null)), 5_000));

        Map<String, Object> page = new HashMap<>();
        page.put("offset", 0);
        page.put("limit", 10);
        // Rows come sorted by count, highest first: ads.example.net with 2, then track.example.org
        // with 1.
        assertEquals(Arrays.asList(domain("ads.example.net", 2), domain("track.example.org", 1)), call("getBlockedDomains", page));
        page.put("offset", 1);
        assertEquals(Arrays.asList(domain("track.example.org", 1)), call("getBlockedDomains", page));
        assertEquals("ads.example.net\ntrack.example.org", call("copyAllBlockedDomains", null));
        // blockedCount counts blocked connections, not domains: 2 for ads plus 1 for track gives
        // 3.
        assertEquals(3L, stats().get("blockedCount"));

        // The domain from the DNS query line shows up in both the DNS monitor and the DNS cache
        // list.
        assertTrue(rows(call("getDnsMonitorSnapshot", null), "domains").stream().anyMatch(r -> "learned.example.com".equals(r.get("domain"))));
        assertTrue(rows(call("getNetworkMonitorSnapshot", null), "sessions").stream()
                .anyMatch(s -> "ads.example.net".equals(s.get("domain")) && "BLOCKED".equals(s.get("outbound"))));
        assertTrue(rows(call("getDnsCacheDomainsSnapshot", null), "domains").stream().anyMatch(r -> "learned.example.com".equals(r.get("domain"))));

        // The reset clears the domain list, the total, the copy text and the traffic counter
        // together.
        assertEquals(true, call("resetBlockedStats", null));
        assertEquals(0, call("getBlockedDomainsTotal", null));
        assertEquals(List.of(), call("getBlockedDomains", page));
        assertEquals("", call("copyAllBlockedDomains", null));
        assertEquals(0L, stats().get("blockedCount"));
    }

    /**
     * count is boxed as an Integer, and Map equality compares the boxed types, so the service's
     * rows must carry Integer counts.
     */
    private static Map<String, Object> domain(String domain, int count) {
        Map<String, Object> map = new HashMap<>();
        map.put("domain", domain);
        map.put("count", count);
        return map;
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> rows(Object snapshot, String key) {
        return (List<Map<String, Object>>) ((Map<String, Object>) snapshot).get(key);
    }

    @Test
    public void restartReplacesTheCoreOnTheSameTun() {
        // A restart starts a new core and raises the generation by one; the tun object must stay
        // the same instance.
        long generation = service.getCoreGeneration();
        Object tun = service.getTunFd();
        assertEquals(true, call("restart", null));
        assertEquals(generation + 1, service.getCoreGeneration());
        assertTrue(tun == service.getTunFd());
    }

    @Test
    public void networkLostAndBackBringsAReconnect() {
        long generation = service.getCoreGeneration();
        ConnectivityManager.NetworkCallback callback =
                shadowOf(service.getSystemService(ConnectivityManager.class)).getNetworkCallbacks().iterator().next();
        Network network = ShadowNetwork.newInstance(7);
        callback.onLost(network);
        callback.onAvailable(network);
        assertTrue(dart.await(() -> service.getCoreGeneration() == generation + 1 && service.getReconnectAttempts() == 0, 5_000));
        assertTrue(VpnForegroundService.isRunning());
    }

    @Test
    public void reconnectPastTheLimitStopsTheVpn() {
        // With 5 attempts already counted, one more reconnect stops the service instead of
        // retrying.
        service.setReconnectAttempts(5);
        service.autoReconnect();
        assertTrue(dart.await(() -> shadowOf(service).isStoppedBySelf(), 5_000));
        assertFalse(VpnForegroundService.isRunning());
    }

    @Test
    public void revokeStopsTheVpn() {
        service.onRevoke();
        assertTrue(dart.await(() -> shadowOf(service).isStoppedBySelf(), 5_000));
        assertFalse(VpnForegroundService.isRunning());
        assertTrue(service.getTunFd() == null);
    }

    @Test
    public void callbacksOfAReplacedCoreAreIgnored() throws Exception {
        long generation = service.getCoreGeneration();
        File hevConfig = new File(service.getFilesDir(), "hev-socks5-tunnel.yaml");
        CountDownLatch latch = new CountDownLatch(1);
        // A nonzero attempt count makes any reset by a stale callback visible.
        service.setReconnectAttempts(3);
        for (CoreCallbackHandler stale : new CoreCallbackHandler[]{
                new StartVpnInternalCallback(generation - 1, service, hevConfig),
                new AutoReconnectCoreCallback(generation - 1, service, hevConfig),
                new ReplaceXrayCoreCallback(generation - 1, service, latch)}) {
            stale.startup();
            stale.shutdown();
        }
        assertTrue(VpnForegroundService.isRunning());
        assertEquals(3, service.getReconnectAttempts());
        assertEquals(1, latch.getCount());

        // The current generation's shutdown does take effect: it stops the service and releases
        // the latch.
        new ReplaceXrayCoreCallback(generation, service, latch).shutdown();
        assertFalse(VpnForegroundService.isRunning());
        assertEquals(0, latch.getCount());
    }
}

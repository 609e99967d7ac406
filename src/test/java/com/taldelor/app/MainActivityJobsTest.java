/*
 * Exercises MainActivity's jobs on the vpn_service channel end to end through DartSide: geo file
 * downloads with progress events and a busy guard, the geo update check, boot auto-start, the
 * installed-apps list, private DNS detection, config rebuilds, and the battery-exemption request.
 * Each test builds its own DartSide, and so its own activity. Around every test, the https proxy
 * system properties send all https traffic to a closed local port; they are set in @Before and put
 * back in @After. Downloads that should succeed therefore use a plain-http local server, and the
 * fixed https ones fail.
 */
package com.taldelor.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.os.Looper;
import android.provider.Settings;

import com.sun.net.httpserver.HttpServer;

import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class MainActivityJobsTest {
    /**
     * The method channel the activity serves for VPN and configuration jobs.
     */
    private static final String CHANNEL = "com.taldelor/vpn_service";
    private String proxyHost;
    private String proxyPort;

    // The fixed https hosts of the geo jobs go to a closed local port, so nothing leaves this machine.
    @Before
    public void proxyHttpsToAClosedPort() throws Exception {
        proxyHost = System.getProperty("https.proxyHost");
        proxyPort = System.getProperty("https.proxyPort");
        // Port 0 gives a free port, and closing the socket right after leaves nothing listening
        // there, so https connections through the proxy are refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            System.setProperty("https.proxyPort", String.valueOf(socket.getLocalPort()));
        }
        System.setProperty("https.proxyHost", "127.0.0.1");
    }

    @After
    public void restoreProxy() {
        // Runs even when a test fails, so the proxy setting does not leak into later tests in the
        // same JVM.
        restore("https.proxyHost", proxyHost);
        restore("https.proxyPort", proxyPort);
    }

    @Test
    public void updateGeoFilesInstallsCustomDatWithProgressAndRefusesASecondRun() throws Exception {
        // 300 000 bytes of (i * 31) truncated to a byte: large enough for several progress events,
        // and varied so a byte-for-byte comparison is meaningful.
        byte[] body = new byte[300_000];
        for (int i = 0; i < body.length; i++) {
            body[i] = (byte) (i * 31);
        }
        // Holds the server's answer until the second updateGeoFiles call has been rejected, so the
        // first job is certainly still running when that call arrives.
        CountDownLatch secondCallDone = new CountDownLatch(1);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/custom.dat", exchange -> {
            try {
                // Waits at most 20 s, then answers anyway, so the handler thread cannot hang
                // forever.
                secondCallDone.await(20, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            // The exact body length is sent as the Content-Length.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            DartSide dart = new DartSide();
            dart.activity.getSharedPreferences("FlutterSharedPreferences", 0).edit()
                    .putString("flutter.custom_dat_url", "http://127.0.0.1:" + server.getAddress().getPort() + "/custom.dat").commit();
            // Listening starts before the job, so the first 0 % event cannot be missed.
            List<Object> events = dart.listen("com.taldelor/geo_progress");
            AtomicReference<Object> summary = new AtomicReference<>();
            // Invoked directly instead of through dart.call, because call would block for a reply
            // that cannot come while the latch holds the download.
            dart.activity.getFlutterEngine().getDartExecutor().getBinaryMessenger().invokeMethod(CHANNEL, "updateGeoFiles", null, new MethodChannel.Result() {
                @Override
                public void success(Object result) {
                    summary.set(result);
                }

                @Override
                public void error(String code, String message, Object details) {
                    summary.set("error " + code);
                }

                @Override
                public void notImplemented() {
                    summary.set("not implemented");
                }
            });
            // A second run while the first is in progress is refused with the GEO_BUSY error code.
            assertEquals("GEO_BUSY", dart.call(CHANNEL, "updateGeoFiles", null).code);
            secondCallDone.countDown();
            // Waits up to 30 s while the looper is pumped, so progress events and the final reply
            // are delivered.
            assertTrue(dart.await(() -> summary.get() != null, 30_000));

            String text = (String) summary.get();
            // The summary is one text with a line per file: custom.dat reports OK with its byte
            // count, while geoip.dat, fetched over https, reports ERROR because of the closed
            // proxy.
            assertTrue(text, text.contains("custom.dat: OK (" + body.length + " bytes)"));
            assertTrue(text, text.contains("geoip.dat: ERROR"));
            // The download is stored under files/xray/custom.dat with identical bytes.
            assertArrayEquals(body, Files.readAllBytes(new File(dart.activity.getFilesDir(), "xray/custom.dat").toPath()));
            // Each event is a map with "file" and "percent"; only custom.dat events are kept.
            List<Integer> percents = new ArrayList<>();
            for (Object event : events) {
                Map<?, ?> map = (Map<?, ?>) event;
                if ("custom.dat".equals(map.get("file"))) {
                    percents.add((Integer) map.get("percent"));
                }
            }
            // Progress for the file starts at 0, ends at 100, and never goes down in between.
            assertEquals(Integer.valueOf(0), percents.get(0));
            assertEquals(Integer.valueOf(100), percents.get(percents.size() - 1));
            for (int i = 1; i < percents.size(); i++) {
                assertTrue(percents.toString(), percents.get(i) >= percents.get(i - 1));
            }
        } finally {
            // Released again in finally, so a failed assertion does not leave the server handler
            // waiting its full 20 s before stop.
            secondCallDone.countDown();
            server.stop(0);
        }
    }

    @Test
    public void checkGeoUpdateRepliesCheckErrorWhenTheServerIsUnreachable() {
        // The update check goes over https to the closed proxy port, and the failure comes back as
        // the CHECK error code.
        assertEquals("CHECK", new DartSide().call(CHANNEL, "checkGeoUpdate", null).code);
    }

    @Test
    public void bootStartsTheVpnOnlyWhenAutoStartIsOn() {
        DartSide dart = new DartSide();
        Application app = RuntimeEnvironment.getApplication();
        ShadowApplication system = shadowOf(app);
        // setAutoStart stores the flag that the boot receiver reads.
        dart.call(CHANNEL, "setAutoStart", Map.of("enabled", true));
        // The broadcast reaches the receiver only once the main looper runs; getNextStartedService
        // then consumes the recorded start.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(VpnForegroundService.class.getName(), system.getNextStartedService().getComponent().getClassName());
        // QUICKBOOT_POWERON also counts as a boot, here delivered straight to a new BootReceiver.
        new BootReceiver().onReceive(app, new Intent("android.intent.action.QUICKBOOT_POWERON"));
        assertEquals(VpnForegroundService.class.getName(), system.getNextStartedService().getComponent().getClassName());
        // Any other action starts nothing.
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_TIME_CHANGED));
        assertNull(system.getNextStartedService());

        // With auto-start turned off, the same boot broadcast starts no service.
        dart.call(CHANNEL, "setAutoStart", Map.of("enabled", false));
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(system.getNextStartedService());
    }

    @Test
    public void installedAppsListsOtherLauncherAppsSortedByLabel() {
        DartSide dart = new DartSide();
        PackageManager pm = dart.activity.getPackageManager();
        // The labels differ in case on purpose: a plain String comparison would put "Beta" before
        // "alpha", because uppercase letters sort first, so the expected order shows that the sort
        // ignores case.
        addLauncherApp(pm, "org.example.beta", "Beta");
        addLauncherApp(pm, "org.example.alpha", "alpha");
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // The test app is itself a launcher app here, yet the expected reply below leaves it out.
        assertTrue(pm.queryIntentActivities(launcher, 0).stream()
                .anyMatch(info -> info.activityInfo.packageName.equals(dart.activity.getPackageName())));

        // Each app is a map of its label under "name" and its package name under "package".
        assertEquals(List.of(Map.of("name", "alpha", "package", "org.example.alpha"), Map.of("name", "Beta", "package", "org.example.beta")),
                dart.call(CHANNEL, "getInstalledApps", null).value);
    }

    @Test
    public void privateDnsIsActiveOnlyWithANamedServerOnTheActiveNetwork() {
        DartSide dart = new DartSide();
        // With no LinkProperties for the active network, the reply is false.
        assertEquals(Boolean.FALSE, dart.call(CHANNEL, "isPrivateDnsActive", null).value);
        ConnectivityManager cm = dart.activity.getSystemService(ConnectivityManager.class);
        LinkProperties props = new LinkProperties();
        // LinkProperties without a private DNS server name still give false.
        shadowOf(cm).setLinkProperties(cm.getActiveNetwork(), props);
        assertEquals(Boolean.FALSE, dart.call(CHANNEL, "isPrivateDnsActive", null).value);
        props.setPrivateDnsServerName("dns.example.com");
        // Set again after naming the server so the shadow holds the updated properties.
        shadowOf(cm).setLinkProperties(cm.getActiveNetwork(), props);
        assertEquals(Boolean.TRUE, dart.call(CHANNEL, "isPrivateDnsActive", null).value);
    }

    @Test
    public void rebuildCurrentConfigRebuildsTheStoredSubscription() throws Exception {
        DartSide dart = new DartSide();
        // With nothing saved yet, rebuild replies false, hasConfig is false, and start and restart
        // both fail with NO_CONFIG.
        assertEquals(Boolean.FALSE, dart.call(CHANNEL, "rebuildCurrentConfig", Map.of("ruRouting", true)).value);
        assertEquals(Boolean.FALSE, dart.call(CHANNEL, "hasConfig", null).value);
        assertEquals("NO_CONFIG", dart.call(CHANNEL, "start", null).code);
        assertEquals("NO_CONFIG", dart.call(CHANNEL, "restart", null).code);
        // A made-up VLESS REALITY link; its key and host are placeholders.
        String link = "vless://11111111-2222-3333-4444-555555555555@example.com:443?security=reality&pbk=MadeUpKey&sni=example.com#A";
        // Saving with ruRouting true writes files/xray/config.json including the geoip:ru rule.
        assertEquals(Boolean.TRUE, dart.call(CHANNEL, "saveSubscription", Map.of("rawSubscription", link, "ruRouting", true)).value);
        assertEquals(Boolean.TRUE, dart.call(CHANNEL, "hasConfig", null).value);
        File config = new File(dart.activity.getFilesDir(), "xray/config.json");
        String before = read(config);
        assertTrue(before.contains("geoip:ru"));

        // Rebuilding from the stored subscription with ruRouting false drops geoip:ru but keeps
        // the same server.
        assertEquals(Boolean.TRUE, dart.call(CHANNEL, "rebuildCurrentConfig", Map.of("ruRouting", false)).value);
        String after = read(config);
        assertFalse(after.contains("geoip:ru"));
        assertTrue(after.contains("example.com"));
        // The content before the rebuild is kept next to the new file as config.json.previous.
        assertEquals(before, read(new File(config.getPath() + ".previous")));
    }

    @Test
    public void batteryExemptionOpensTheSystemRequestAndFilesDirIsTheAppsOwn() {
        DartSide dart = new DartSide();
        // The call replies with a null success and opens the system screen for ignoring battery
        // optimizations.
        assertNull(dart.call(CHANNEL, "requestBatteryExemption", null).value);
        Intent request = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, request.getAction());
        // The request names this app through a "package:" URI.
        assertEquals("package:" + dart.activity.getPackageName(), request.getDataString());
        // getFilesDir replies with the absolute path of the activity's own files directory.
        assertEquals(dart.activity.getFilesDir().getAbsolutePath(), dart.call(CHANNEL, "getFilesDir", null).value);
    }

    /**
     * Installs a package with a fixed label and registers an activity pkg.Main with a
     * MAIN/LAUNCHER filter, so a launcher query finds it like any home-screen app.
     */
    private static void addLauncherApp(PackageManager pm, String pkg, String label) {
        ApplicationInfo app = new ApplicationInfo();
        app.packageName = pkg;
        // nonLocalizedLabel is used as the label, so no resources are needed.
        app.nonLocalizedLabel = label;
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = app;
        shadowOf(pm).installPackage(info);
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        shadowOf(pm).addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(pm).addIntentFilterForActivity(main, filter);
    }

    /**
     * Reads the whole file as UTF-8 text.
     */
    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * null means the property was unset before, so it is cleared rather than set to an empty
     * value.
     */
    private static void restore(String key, String value) {
        if (value == null) {
            System.clearProperty(key);
        } else {
            System.setProperty(key, value);
        }
    }
}

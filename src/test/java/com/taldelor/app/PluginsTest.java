/*
 * Covers two plugin channels through DartSide. device_id must give a stable 64-hex-digit id, and a
 * reset must empty three preference stores before the next id is written to two of them again.
 * cert_pinning must report pinning as off. Unknown methods on both channels must come back as not
 * implemented.
 */
package com.taldelor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PluginsTest {
    /**
     * Channel names the activity registers; calls on them go through DartSide.call.
     */
    private static final String DEVICE_ID = "com.taldelor/device_id";
    private static final String PINNING = "com.taldelor/cert_pinning";

    @Test
    public void deviceIdIsStableAndRegeneratedIntoClearedStoresAfterReset() {
        DartSide dart = new DartSide();
        String id = (String) dart.call(DEVICE_ID, "getDeviceId", null).value;
        assertTrue(id, id.matches("[0-9a-f]{64}"));
        assertEquals(id, dart.call(DEVICE_ID, "getDeviceId", null).value);
        // Auto-start writes auto_start_on_boot into taldelor_prefs, so the reset can be seen to
        // clear that store too.
        dart.call("com.taldelor/vpn_service", "setAutoStart", Map.of("enabled", true));
        assertTrue(prefs("taldelor_prefs").getBoolean("auto_start_on_boot", false));

        DartSide.Reply reset = dart.call(DEVICE_ID, "resetDeviceId", null);
        // A null success prints as "null" through Reply.toString, so this shows the reset
        // succeeded with no value.
        assertEquals("null", reset.toString());
        for (String name : new String[] {"taldelor_secure_prefs", "taldelor_device_id_fallback", "taldelor_prefs"}) {
            assertTrue(name, prefs(name).getAll().isEmpty());
        }
        // The id comes from hardware fields, so it may equal the old one; it is stored anew.
        String again = (String) dart.call(DEVICE_ID, "getDeviceId", null).value;
        assertTrue(again, again.matches("[0-9a-f]{64}"));
        // The new id is written to both the secure store and the fallback store.
        assertEquals(again, prefs("taldelor_secure_prefs").getString("device_id", null));
        assertEquals(again, prefs("taldelor_device_id_fallback").getString("device_id", null));
        // A method the channel does not know replies not implemented.
        assertTrue(dart.call(DEVICE_ID, "getSerial", null).notImplemented);
    }

    @Test
    public void certPinningReportsPinningOff() {
        DartSide dart = new DartSide();
        // Pinning reports false.
        assertEquals(Boolean.FALSE, dart.call(PINNING, "isPinningEnabled", null).value);
        DartSide.Reply fingerprint = dart.call(PINNING, "getPinnedCertFingerprint", null);
        assertNull(fingerprint.value);
        // The fingerprint is a null success, not an error: both value and code are null.
        assertNull(fingerprint.code);
        assertTrue(dart.call(PINNING, "pin", null).notImplemented);
    }

    /**
     * MODE_PRIVATE on the application context opens the same named stores the app writes.
     */
    private static SharedPreferences prefs(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
    }
}

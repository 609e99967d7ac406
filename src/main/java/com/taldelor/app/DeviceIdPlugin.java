/*
 * Flutter plugin on com.taldelor/device_id that hands out a stable device id and can reset it. The
 * id is read first from an encrypted preferences file, then from a plain fallback file, and a new
 * one is made only when both lack it. A new id is a hardware-derived string hashed with SHA-256.
 * New ids are written to both stores, so an encrypted store that later fails to open still leaves
 * a readable copy.
 */
package com.taldelor.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaDrm;
import android.os.Build;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import kotlin.collections.ArraysKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.security.MessageDigest;
import java.util.UUID;

public final class DeviceIdPlugin implements MethodChannel.MethodCallHandler, FlutterPlugin {
    /**
     * Same key in both preference files.
     */
    private static final String DEVICE_ID_KEY = "device_id";
    private static final String FALLBACK_PREFS = "taldelor_device_id_fallback";
    private static final String SECURE_PREFS = "taldelor_secure_prefs";

    private Context context;
    private MethodChannel channel;

    // Byte-to-hex transforms invoked through SwitchFunction
    public static CharSequence formatHardwareIdByte(byte b) {
        return hardwareIdByteToHex(b);
    }

    public static CharSequence formatHashByte(byte b) {
        return hashByteToHex(b);
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        String method = call.method;
        if (Intrinsics.areEqual(method, "getDeviceId")) {
            // Store errors are caught inside getPersistentDeviceId, so a storage problem still
            // yields an id rather than an error reply.
            result.success(getPersistentDeviceId());
        } else if (Intrinsics.areEqual(method, "resetDeviceId")) {
            resetDeviceId();
            result.success(null);
        } else {
            result.notImplemented();
        }
    }

    @Override
    public void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding binding) {
        MethodChannel methodChannel = new MethodChannel(binding.getBinaryMessenger(), "com.taldelor/device_id");
        methodChannel.setMethodCallHandler(this);
        this.channel = methodChannel;
        // Only the application context is kept; every store access below reads this field.
        this.context = binding.getApplicationContext();
    }

    @Override
    public void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) {
        binding.getClass();
        MethodChannel methodChannel = this.channel;
        if (methodChannel == null) {
            Intrinsics.throwUninitializedPropertyAccessException("channel");
            methodChannel = null;
        }
        // The context stays set after detaching.
        methodChannel.setMethodCallHandler(null);
    }

    private final String getPersistentDeviceId() {
        try {
            Context context = this.context;
            if (context == null) {
                Intrinsics.throwUninitializedPropertyAccessException("context");
                context = null;
            }
            // The master key and encrypted store are rebuilt on every access, not cached.
            MasterKey masterKey = new MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build();
            Context context2 = this.context;
            if (context2 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("context");
                context2 = null;
            }
            SharedPreferences encryptedPrefs = EncryptedSharedPreferences.create(context2, SECURE_PREFS, masterKey, EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV, EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);
            String deviceId = encryptedPrefs.getString(DEVICE_ID_KEY, null);
            // Null or empty counts as absent and falls through to the fallback file, as does any
            // exception while opening the encrypted store.
            if (deviceId != null && deviceId.length() != 0) {
                return deviceId;
            }
        } catch (Exception ignored) {
        }
        try {
            Context context = this.context;
            if (context == null) {
                Intrinsics.throwUninitializedPropertyAccessException("context");
                context = null;
            }
            SharedPreferences fallbackPrefs = context.getSharedPreferences(FALLBACK_PREFS, Context.MODE_PRIVATE);
            String deviceId = fallbackPrefs.getString(DEVICE_ID_KEY, null);
            if (deviceId != null && deviceId.length() != 0) {
                // Copies the id back, so the next call finds it in the encrypted store.
                saveToEncrypted(deviceId);
                return deviceId;
            }
        } catch (Exception ignored) {
        }
        // Reached when neither store held a non-empty id. The hash is joined with no separator and
        // no limit from the 32-byte digest.
        String newId = sha256(generateHardwareId());
        saveToEncrypted(newId);
        // Both saves swallow their own errors, so the id is returned even if neither write
        // succeeds. In that case the next call makes a fresh id, matching only if
        // generateHardwareId yields the same input.
        saveToFallback(newId);
        return newId;
    }

    /**
     * Clears both id stores and also all of taldelor_prefs, so settings such as auto start on
     * boot are lost too. The next getDeviceId creates a new id.
     */
    private final void resetDeviceId() {
        try {
            Context context = this.context;
            if (context == null) {
                Intrinsics.throwUninitializedPropertyAccessException("context");
                context = null;
            }
            MasterKey masterKey = new MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build();
            Context context2 = this.context;
            if (context2 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("context");
                context2 = null;
            }
            SharedPreferences encryptedPrefs = EncryptedSharedPreferences.create(context2, SECURE_PREFS, masterKey, EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV, EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);
            // If the encrypted store cannot be opened, its whole file is deleted instead, so it is
            // still removed.
            encryptedPrefs.edit().clear().apply();
        } catch (Exception e) {
            try {
                Context context = this.context;
                if (context == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("context");
                    context = null;
                }
                context.deleteSharedPreferences(SECURE_PREFS);
            } catch (Exception ignored) {
            }
        }
        // Each store is cleared in its own try, so a failure in one does not stop the others.
        try {
            Context context = this.context;
            if (context == null) {
                Intrinsics.throwUninitializedPropertyAccessException("context");
                context = null;
            }
            SharedPreferences fallbackPrefs = context.getSharedPreferences(FALLBACK_PREFS, Context.MODE_PRIVATE);
            fallbackPrefs.edit().clear().apply();
        } catch (Exception ignored) {
        }
        try {
            Context context = this.context;
            if (context == null) {
                Intrinsics.throwUninitializedPropertyAccessException("context");
                context = null;
            }
            context.getSharedPreferences("taldelor_prefs", Context.MODE_PRIVATE).edit().clear().apply();
        } catch (Exception ignored) {
        }
    }

    /**
     * Errors are swallowed. apply updates memory at once and writes to disk later, so disk write
     * failures go unreported.
     */
    private final void saveToEncrypted(String deviceId) {
        try {
            Context it = this.context;
            if (it == null) {
                Intrinsics.throwUninitializedPropertyAccessException("context");
                it = null;
            }
            MasterKey masterKey = new MasterKey.Builder(it).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build();
            Context context = this.context;
            if (context == null) {
                Intrinsics.throwUninitializedPropertyAccessException("context");
                context = null;
            }
            SharedPreferences encryptedPrefs = EncryptedSharedPreferences.create(context, SECURE_PREFS, masterKey, EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV, EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);
            encryptedPrefs.edit().putString(DEVICE_ID_KEY, deviceId).apply();
        } catch (Exception ignored) {
        }
    }

    /**
     * Unencrypted copy that getPersistentDeviceId uses when the encrypted store cannot be read.
     */
    private final void saveToFallback(String deviceId) {
        try {
            Context context = this.context;
            if (context == null) {
                Intrinsics.throwUninitializedPropertyAccessException("context");
                context = null;
            }
            SharedPreferences fallbackPrefs = context.getSharedPreferences(FALLBACK_PREFS, Context.MODE_PRIVATE);
            fallbackPrefs.edit().putString(DEVICE_ID_KEY, deviceId).apply();
        } catch (Exception ignored) {
        }
    }

    /**
     * Prefers the MediaDrm deviceUniqueId property for the scheme UUID below, hex-joined after an
     * "mdrm_" prefix. If that throws or is empty, it joins five Build fields with underscores in
     * the form BOARD_BRAND_DEVICE_HARDWARE_MODEL.
     */
    private final String generateHardwareId() {
        try {
            UUID widevineUuid = UUID.fromString("edef8ba9-79d6-4ace-a3c8-27dcd51d21ed");
            MediaDrm mediaDrm = new MediaDrm(widevineUuid);
            byte[] deviceUniqueId;
            try {
                deviceUniqueId = mediaDrm.getPropertyByteArray("deviceUniqueId");
            } finally {
                // Releasing in finally frees the MediaDrm object even when the property read
                // throws.
                mediaDrm.release();
            }
            if (!(deviceUniqueId.length == 0)) {
                return "mdrm_" + ArraysKt.joinToString(deviceUniqueId, "", "", "", -1, "...", new SwitchFunction(2));
            }
        } catch (Exception ignored) {
        }
        // These fields describe the model and build, so devices of the same model produce the same
        // string here.
        return Build.BOARD + "_" + Build.BRAND + "_" + Build.DEVICE + "_" + Build.HARDWARE + "_" + Build.MODEL;
    }

    private static final CharSequence hardwareIdByteToHex(byte b) {
        return String.format("%02x", b);
    }

    private final String sha256(String input) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // The input is hashed as UTF-8 bytes. A checked exception from getInstance is rethrown
            // unchecked by sneakyThrow.
            byte[] hashBytes = digest.digest(input.getBytes(Charsets.UTF_8));
            return ArraysKt.joinToString(hashBytes, "", "", "", -1, "...", new SwitchFunction(1));
        } catch (Throwable undeclared) {
            throw sneakyThrow(undeclared);
        }
    }

    private static final CharSequence hashByteToHex(byte b) {
        return String.format("%02x", b);
    }

    // Rethrows checked exceptions without declaring them
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}

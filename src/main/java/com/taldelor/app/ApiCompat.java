/*
 * Static wrappers, each making a single Android framework call for text sizing, font variations,
 * autofill, notification channels, foreground services or color spaces. They share no state and do
 * not check the device's API level, so each call only works where the underlying framework method
 * exists.
 */
package com.taldelor.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.ColorSpace;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewStructure;

import io.flutter.embedding.android.FlutterView;

public abstract class ApiCompat {

    public static void setFontVariationSettings(android.widget.TextView tv, String fontVariationSettings) {
        tv.setFontVariationSettings(fontVariationSettings);
    }

    /**
     * Turns on uniform auto-sizing that picks the text size only from the given array instead of
     * from a computed range.
     */
    public static void setAutoSizeUniformPresets(android.widget.TextView tv, int[] autoSizeStepSizeArray) {
        // The preset sizes are read as pixels.
        tv.setAutoSizeTextTypeUniformWithPresetSizes(autoSizeStepSizeArray, TypedValue.COMPLEX_UNIT_PX);
    }

    public static void enableAutofill(FlutterView view) {
        view.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_YES);
    }

    /**
     * Returns a new, unregistered channel on each call; it takes effect only after the caller
     * submits it to NotificationManager. Low importance shows the notification without sound.
     */
    public static NotificationChannel createVpnChannel() {
        return new NotificationChannel("taldelor_vpn_channel", "VPN", NotificationManager.IMPORTANCE_LOW);
    }

    public static ColorSpace srgbColorSpace() {
        return ColorSpace.get(ColorSpace.Named.SRGB);
    }

    public static void doNothing() {
    }

    /**
     * Must be applied before the channel is submitted to NotificationManager, because the app
     * cannot change this setting on an existing channel.
     */
    public static void hideBadge(NotificationChannel channel) {
        channel.setShowBadge(false);
    }

    /**
     * The started service has to promote itself with startForeground soon after starting, or the
     * system stops it.
     */
    public static void startForegroundCompat(Context context, Intent intent) {
        context.startForegroundService(intent);
    }

    public static void setAutofillTypeDataset(ViewStructure structure) {
        structure.setAutofillType(View.AUTOFILL_TYPE_TEXT);
    }

    /**
     * The framework treats the third argument as the step granularity, the size gap between
     * candidates, not as a count. For example, 12, 24, 4 tries 12, 16, 20 and 24.
     */
    public static void setAutoSizeUniformConfig(android.widget.TextView tv,int minTextSize, int maxTextSize, int maxSteps) {
        // Sizes and step are in pixels.
        tv.setAutoSizeTextTypeUniformWithConfiguration(minTextSize, maxTextSize, maxSteps, TypedValue.COMPLEX_UNIT_PX);
    }
}

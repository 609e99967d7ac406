/*
 * Starts the VPN foreground service after the device boots, for either the standard boot broadcast
 * or the quick-boot power-on action. It only does so when auto_start_on_boot in taldelor_prefs is
 * true; a missing flag counts as false.
 */
package com.taldelor.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import kotlin.jvm.internal.Intrinsics;

public final class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        boolean isBoot = Intrinsics.areEqual(intent.getAction(), Intent.ACTION_BOOT_COMPLETED)
                || Intrinsics.areEqual(intent.getAction(), "android.intent.action.QUICKBOOT_POWERON");
        if (isBoot && context.getSharedPreferences("taldelor_prefs", Context.MODE_PRIVATE).getBoolean("auto_start_on_boot", false)) {
            VpnForegroundService.Companion.start(context);
        }
    }
}

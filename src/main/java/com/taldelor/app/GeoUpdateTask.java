/*
 * Runnable that runs one of two MainActivity geo tasks with the stored activity and channel
 * result: opcode 0 runs runCheckGeoUpdate and any other opcode runs runUpdateGeoFiles.
 */
package com.taldelor.app;

import io.flutter.plugin.common.MethodChannel;

public final class GeoUpdateTask implements Runnable {
    public final int opcode;
    public final MainActivity activity;
    public final MethodChannel.Result result;

    public GeoUpdateTask(MainActivity mainActivity, MethodChannel.Result result, int opcode) {
        this.opcode = opcode;
        this.activity = mainActivity;
        this.result = result;
    }

    @Override
    public final void run() {
        // Only 0 selects the check; every other value, including negatives, runs the file update.
        switch (this.opcode) {
            case 0:
                MainActivity.runCheckGeoUpdate(this.activity, this.result);
                return;
            default:
                MainActivity.runUpdateGeoFiles(this.activity, this.result);
                return;
        }
    }
}

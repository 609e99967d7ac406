/*
 * Runnable that delivers a captured exception for a Flutter method-channel result through
 * MainActivity. Opcode 0 routes it to onCheckGeoUpdateError and any other opcode to
 * onUpdateGeoFilesError.
 */
package com.taldelor.app;

import io.flutter.plugin.common.MethodChannel;

public final class ResultErrorRunnable implements Runnable {
    public final int opcode;
    public final MethodChannel.Result result;
    public final Exception error;

    public ResultErrorRunnable(MethodChannel.Result result,
                               Exception error, int opcode) {
        this.opcode = opcode;
        this.result = result;
        this.error = error;
    }

    @Override
    public final void run() {
        // Uses the same split as GeoUpdateTask, 0 for the check and anything else for the file
        // update, so an error pairs with its task only when both use the same opcode.
        switch (this.opcode) {
            case 0:
                MainActivity.onCheckGeoUpdateError(result, error);
                return;
            default:
                MainActivity.onUpdateGeoFilesError(result, error);
                return;
        }
    }
}

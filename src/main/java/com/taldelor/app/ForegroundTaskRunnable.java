package com.taldelor.app;

/**
 * The kind number selects the task; any kind but 0 does nothing in run.
 */
public final class ForegroundTaskRunnable implements java.lang.Runnable {
    public final int kind;

    public ForegroundTaskRunnable() {
        super();
        kind = 0;
    }

    @Override
    public void run() {
        switch(this.kind) {
            case 0:
                VpnForegroundService.runBlockedCounterLoop();
                return;
            default:
                return;
        }
    }
}

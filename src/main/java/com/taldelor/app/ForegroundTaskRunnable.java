package com.taldelor.app;

import support.SupportDelegate;

/**
 * The kind number selects the task; kind 1, from the delegate constructor, does nothing in run.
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

    public ForegroundTaskRunnable(SupportDelegate delegate) {
        super();
        kind = 1;
    }
}

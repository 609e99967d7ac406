/*
 * Hands every thread request to VpnForegroundService.newServiceThread, so that method alone
 * decides how service threads are built.
 */
package com.taldelor.app;

import java.util.concurrent.ThreadFactory;

public final class ForegroundThreadFactory implements ThreadFactory {
    public ForegroundThreadFactory() {
        super();
    }

    @Override
    public final Thread newThread(Runnable runnable) {
        return VpnForegroundService.newServiceThread(runnable);
    }
}

/*
 * Wraps one object so it can act as a Flutter method-call handler that forwards to
 * MainActivity.handleMethodCall, or as a view visitor whose visits go to ViewUtils.a.
 */
package com.taldelor.app;

import android.view.View;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.util.ViewUtils;

public final class ChannelCallbackHandler implements MethodChannel.MethodCallHandler, ViewUtils.ViewVisitor {
    /**
     * Must be a MainActivity when used as a handler and a Class array when used as a visitor;
     * otherwise the cast throws ClassCastException.
     */
    public final Object target;

    public ChannelCallbackHandler(Object obj) {
        this.target = obj;
    }

    @Override public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        MainActivity.handleMethodCall((MainActivity) target, call, result);
    }

    @Override public boolean run(View v) {
        return ViewUtils.a((Class[]) target, v);
    }
}

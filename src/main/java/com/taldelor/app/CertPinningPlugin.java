/*
 * Flutter plugin answering calls on the com.taldelor/cert_pinning channel. Attaching creates the
 * channel and a PinningTlsClient. Detaching unregisters the handler and drops the client. Its
 * answers report no pinned fingerprint and pinning as off; other method names get notImplemented.
 */
package com.taldelor.app;

import kotlin.jvm.internal.Intrinsics;
import tlsclient.PinningTlsClient;
import tlsconfig.PinConfig;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public final class CertPinningPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler {
    public static final String CHANNEL_NAME = "com.taldelor/cert_pinning";
    private MethodChannel channel;
    private PinningTlsClient tlsClient;

    @Override
    public void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding binding) {
        MethodChannel methodChannel = new MethodChannel(binding.getBinaryMessenger(), CHANNEL_NAME);
        methodChannel.setMethodCallHandler(this);
        this.channel = methodChannel;
        this.tlsClient = new PinningTlsClient(new PinConfig(4));
    }

    @Override
    public void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) {
        // Its only effect is a NullPointerException if binding is null.
        binding.getClass();
        MethodChannel methodChannel = this.channel;
        if (methodChannel == null) {
            // Detaching before attaching throws here, since channel is set only in
            // onAttachedToEngine; the null assignment after it is never reached.
            Intrinsics.throwUninitializedPropertyAccessException("channel");
            methodChannel = null;
        }
        methodChannel.setMethodCallHandler(null);
        this.tlsClient = null;
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        String method = call.method;
        if (Intrinsics.areEqual(method, "getPinnedCertFingerprint")) {
            // The reply does not depend on tlsClient, which this method never reads.
            result.success(null);
        } else if (Intrinsics.areEqual(method, "isPinningEnabled")) {
            result.success(Boolean.FALSE);
        } else {
            result.notImplemented();
        }
    }
}

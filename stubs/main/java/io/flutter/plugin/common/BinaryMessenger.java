// Stand-in for the Flutter embedding's BinaryMessenger, which this build cannot have. It keeps each
// channel's handler by channel name; invokeMethod and listen are the Dart side's half of a channel.
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

public class BinaryMessenger {
    final Map<String, MethodChannel.MethodCallHandler> methodHandlers = new HashMap<>();
    final Map<String, EventChannel.StreamHandler> streamHandlers = new HashMap<>();

    /** Calls the channel's handler, or reply.notImplemented() when the channel has none. */
    public void invokeMethod(String channel, String method, Object arguments, MethodChannel.Result reply) {
        MethodChannel.MethodCallHandler handler = methodHandlers.get(channel);
        if (handler == null) {
            reply.notImplemented();
        } else {
            // Runs synchronously on the caller's thread; Flutter delivers channel calls on the
            // platform thread.
            handler.onMethodCall(new MethodCall(method, arguments), reply);
        }
    }

    /** Starts listening on an event channel; false when the channel has no stream handler. */
    public boolean listen(String channel, Object arguments, EventChannel.EventSink sink) {
        EventChannel.StreamHandler handler = streamHandlers.get(channel);
        if (handler == null) {
            return false;
        }
        handler.onListen(arguments, sink);
        return true;
    }
}

// Stand-in for the Flutter embedding (not served by a registry): the engine's messenger. Calls from Dart are
// dispatched to the channel's handler; calls to Dart go to the receiver that plays the Dart side.
package io.flutter.embedding.engine.dart;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public class DartExecutor implements BinaryMessenger {
    /** The Dart side: hears each call that the native side makes. */
    public interface DartReceiver {
        void onNativeCall(String channel, MethodCall call, MethodChannel.Result reply);
    }

    private final Map<String, MethodChannel.MethodCallHandler> handlers = new ConcurrentHashMap<>();
    private volatile DartReceiver dartReceiver;

    public void setDartReceiver(DartReceiver receiver) {
        dartReceiver = receiver;
    }

    @Override
    public void send(String channel, MethodCall call, MethodChannel.Result reply) {
        DartReceiver receiver = dartReceiver;
        if (receiver != null) {
            receiver.onNativeCall(channel, call, reply);
        } else if (reply != null) {
            reply.notImplemented();
        }
    }

    @Override
    public void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    /** Dart → native: the call goes to the channel's handler, or is not implemented. */
    public void dispatch(String channel, MethodCall call, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            result.notImplemented();
        } else {
            handler.onMethodCall(call, result);
        }
    }
}

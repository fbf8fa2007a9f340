// Stand-in for the Flutter embedding (not served by a registry): the messenger between the native side and Dart. Here calls travel as MethodCall objects; the
// Dart side is whoever set the receiver (the start, or a test).
package io.flutter.plugin.common;

public interface BinaryMessenger {
    /** Native → Dart: a call on channel; reply, when given, gets Dart's answer. */
    void send(String channel, MethodCall call, MethodChannel.Result reply);

    /** Where calls that Dart makes on channel go; null removes the handler. */
    void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler);
}

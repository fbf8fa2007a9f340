// Stand-in for the Flutter embedding (not served by a registry): the standard codec, passed to platform view factories.
package io.flutter.plugin.common;

public class StandardMessageCodec implements MessageCodec<Object> {
    public static final StandardMessageCodec INSTANCE = new StandardMessageCodec();
}

// Stand-in for the Flutter embedding (not served by a registry): a codec of channel messages.
package io.flutter.plugin.common;

public interface MessageCodec<T> {
}

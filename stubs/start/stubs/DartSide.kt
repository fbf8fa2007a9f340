// Stand-in for the app's Dart side (not in this repository): it calls the app's method channel as
// the Flutter UI would, and keeps each call that the app makes to Dart.
package stubs

import android.os.Looper
import app.nativebridge.FlutterChannelBridge
import io.flutter.embedding.engine.FlutterEngineCache
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import jp.co.quarotia.QuarotiaFlutterApplication
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CopyOnWriteArrayList

class DartSide(private val executor: DartExecutor = engineExecutor(), private val onCall: (MethodCall) -> Unit = {}) {
    companion object {
        fun engineExecutor(): DartExecutor =
            FlutterEngineCache.getInstance().get(QuarotiaFlutterApplication.ENGINE_ID_KEY).dartExecutor
    }

    /** The calls the app made to Dart, in order. */
    val received = CopyOnWriteArrayList<MethodCall>()

    init {
        executor.setDartReceiver { _, call, reply ->
            received += call
            onCall(call)
            reply?.success(null)
        }
    }

    /** What one call got back: a value, an error, or "not implemented". */
    class Reply {
        @Volatile var done = false
        @Volatile var value: Any? = null
        @Volatile var error: String? = null
        @Volatile var notImplemented = false

        override fun toString() = when {
            !done -> "(no reply yet)"
            notImplemented -> "not implemented"
            error != null -> "error: $error"
            else -> value.toString()
        }
    }

    fun call(method: String, arguments: Any? = null, channel: String = FlutterChannelBridge.CHANNEL_NAME): Reply {
        val reply = Reply()
        executor.dispatch(channel, MethodCall(method, arguments), object : MethodChannel.Result {
            override fun success(result: Any?) { reply.value = result; reply.done = true }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { reply.error = "$errorCode $errorMessage"; reply.done = true }
            override fun notImplemented() { reply.notImplemented = true; reply.done = true }
        })
        return reply
    }

    /** Runs the main looper until the reply has come, for at most timeoutMillis. */
    fun await(reply: Reply, timeoutMillis: Long = 10_000): Reply {
        val deadline = System.currentTimeMillis() + timeoutMillis
        while (!reply.done && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100))
            Thread.sleep(5)
        }
        return reply
    }
}

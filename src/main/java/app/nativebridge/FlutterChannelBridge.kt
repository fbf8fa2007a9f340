package app.nativebridge

import android.content.Context
import android.util.Log
import app.base.CallbackLogic
import app.base.JsonLogic
import app.bridge.DefaultNativeLogicFactory
import app.zennetia.ZenneTiaPlugin
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.FlutterEngineCache
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import jp.co.quarotia.QuarotiaFlutterApplication
import org.json.JSONObject

/**
 * The method channel between the Dart side and the app, on the engine that the application
 * caches. Each call from Dart goes to its logic from DefaultNativeLogicFactory; the app's own
 * calls to Dart (device token, server pushes, deep links) go out on the same channel.
 */
class FlutterChannelBridge private constructor(private val application: QuarotiaFlutterApplication) : MethodChannel.MethodCallHandler {
    companion object {
        const val CHANNEL_NAME = "jp.co.quarotia/native"
        private const val TAG = "FlutterChannelBridge"
        private var instance: FlutterChannelBridge? = null

        /** Opens the channel on the application's cached engine, with the app's plugins. */
        fun setupChannel(application: QuarotiaFlutterApplication) {
            val engine = FlutterEngine(application)
            engine.plugins.add(ZenneTiaPlugin())
            FlutterEngineCache.getInstance().put(QuarotiaFlutterApplication.ENGINE_ID_KEY, engine)
            val bridge = FlutterChannelBridge(application)
            bridge.channel = MethodChannel(engine.dartExecutor, CHANNEL_NAME).apply { setMethodCallHandler(bridge) }
            instance = bridge
        }

        fun getInstance(context: Context): FlutterChannelBridge {
            return instance ?: FlutterChannelBridge(context.applicationContext as QuarotiaFlutterApplication).also { instance = it }
        }
    }

    var channel: MethodChannel? = null

    fun sendDeviceToken(token: String) {
        channel?.invokeMethod("sendDeviceToken", mapOf("token" to token))
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        val logic = DefaultNativeLogicFactory().createLogic(call.method)
        val ctx: Context = application.mainActivity ?: application
        val params = arguments(call.arguments)
        Log.d(TAG, "call ${call.method}")
        when (logic) {
            is JsonLogic -> result.success(logic.execute(ctx, params).toString())
            is CallbackLogic -> logic.handle(ctx, params, result)
            // appKill has no logic: the factory itself lets go of the activity.
            else -> if (call.method == "appKill") result.success(null) else result.notImplemented()
        }
    }

    private fun arguments(arguments: Any?): JSONObject? = when (arguments) {
        is JSONObject -> arguments
        is String -> if (arguments.isBlank()) null else JSONObject(arguments)
        is Map<*, *> -> JSONObject(arguments)
        else -> null
    }
}

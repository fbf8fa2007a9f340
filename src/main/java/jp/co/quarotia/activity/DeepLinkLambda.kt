package jp.co.quarotia.activity

import android.util.Log
import app.nativebridge.FlutterChannelBridge

class DeepLinkLambda(
    private val params: String?,
    private val activity: MainActivity,
) {
    suspend fun invokeSuspend() {
        Log.d(MainActivity.tag, "@@@ deeplink debug kotlin 6")
        // params may be null, and the map still holds the "params" key with a null value.
        val map = mutableMapOf<String, Any?>().apply {
            put("params", params)
        }
        Log.d(MainActivity.tag, "@@@ deeplink debug kotlin 7 [${params}]")
        // When the bridge has no channel yet, nothing is sent and the deep link is dropped
        // quietly.
        FlutterChannelBridge.getInstance(activity).channel?.run {
            invokeMethod("handleDeepLink", map)
        }

        Log.d(MainActivity.tag, "@@@ deeplink debug kotlin 8 [${FlutterChannelBridge}]:[${activity}]:[${FlutterChannelBridge.getInstance(activity)}]")

    }

}

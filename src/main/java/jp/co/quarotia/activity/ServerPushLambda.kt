package jp.co.quarotia.activity

import app.nativebridge.FlutterChannelBridge
import org.json.JSONObject
import app.push.base.MessageType

class ServerPushLambda(
    private val messageType: MessageType,
    private val message: String,
    private val jsonParams: JSONObject,
    private val activity: MainActivity,
) {
    suspend fun invokeSuspend() {
        val map = mutableMapOf<String, Any>()
        map["pushType"] = messageType.typeName
        map["message"] = message
        // The JSON goes over as text: {"id":1} arrives as the string "{"id":1}", not as a nested
        // map.
        map["params"] = "$jsonParams"
        FlutterChannelBridge.getInstance(activity).channel?.run {
            invokeMethod("handleServerPush", map)
        }

    }

}

package app.base

import android.content.Context
import io.flutter.plugin.common.MethodChannel
import org.json.JSONObject

/** A method that answers through the handler itself, possibly later. */
interface CallbackLogic : NativeLogic {
    fun handle(ctx: Context, params: JSONObject?, handler: MethodChannel.Result)
}

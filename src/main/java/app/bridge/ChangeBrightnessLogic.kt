/*
 * Handles a brightness-change request from Flutter asynchronously. It first checks that the main
 * activity and the parameters exist, then switches to the main thread to call the activity's
 * changeBrightness and replies through the MethodChannel result. While the request is pending, the
 * object exposes itself through the companion instance and keeps the result in handler. instance
 * is reset to null once success has been sent.
 */
package app.bridge

import android.content.Context
import app.base.BaseFlutterAppNativeLogic
import app.base.CallbackLogic
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * 画面輝度調整のLogic.
 *
 */
class ChangeBrightnessLogic : BaseFlutterAppNativeLogic(), CallbackLogic {
    companion object {
        private val TAG = "ChangeBrightnessLogic";

        /**
         * Set to the running logic when a request is dispatched and cleared after its reply has
         * been sent; null when no request is pending.
         */
        var instance: ChangeBrightnessLogic? = null
    }

    var handler :MethodChannel.Result? = null

    override fun handle(ctx: Context, params: JSONObject?, handler: MethodChannel.Result) {
        createResultJson()
        try {
                val activity = getMainActivity(ctx)
                if (activity == null) {
                    sendError("輝度設定時Activity取得不可", handler)
                    return
                }
                var isBrightnessUp = false
                if (null == params) {
                    sendError("輝度設定時パラメータ取得不可", handler)
                    return
                }
                // Only the value "1" turns brightness up. A missing key or any other value lowers
                // it instead.
                if (params.has("brightnessUp")) {
                    if ("1" == params.getString("brightnessUp")) {
                        isBrightnessUp = true
                    }
                }

                this.handler = handler
                instance = this
                // handle returns right after launching. Flutter gets its answer only after
                // changeBrightness has run on the main thread, and the catch below surrounds only
                // the setup done before this point.
                GlobalScope.launch(Dispatchers.Main) {
                    activity.changeBrightness(isBrightnessUp)

                    val resultJson = setResultTrue(createResultJson())
                    handler.success(resultJson.toString())
                    // インスタンス変数の解放
                    instance = null
                }
                return
        } catch(t:Throwable){
            sendError("輝度設定時例外発生:$t", handler)
            return
        }
    }

}

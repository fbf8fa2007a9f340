/*
 * Hands the call's url to the system as a view intent and answers at once with a result marked
 * true only if an activity was started.
 */
package app.bridge

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import app.base.BaseFlutterAppNativeLogic
import app.base.JsonLogic
import org.json.JSONObject

/** Opens the call's url in the app that handles it (a browser, a store). */
class OpenUrlOnOtherAppLogic : BaseFlutterAppNativeLogic(), JsonLogic {
    companion object {
        private const val TAG = "OpenUrlOnOtherAppLogic"
    }

    override fun execute(ctx: Context, json: JSONObject?): JSONObject {
        val result = createResultJson()
        val url = json?.optString("url").orEmpty()
        // A missing or empty url returns the result as created, never marked true.
        if (url.isEmpty()) return result
        try {
            // NEW_TASK is needed because ctx can be the application rather than an activity when
            // FlutterChannelBridge has no activity.
            ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            setResultTrue(result)
        } catch (e: Exception) {
            Log.e(TAG, "error occured,", e)
        }
        return result
    }
}

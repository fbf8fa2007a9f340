/*
 * Provides shared helpers for native logic classes that answer Flutter method channel calls. They
 * resolve the main activity or the application from whichever context is passed, and they build
 * JSON replies that carry a boolean result flag. Replies start as failures from createResultJson
 * and are switched with setResultTrue, while sendError adds an error code and a cause.
 */
package app.base

import android.content.Context
import jp.co.quarotia.QuarotiaFlutterApplication
import jp.co.quarotia.activity.MainActivity
import io.flutter.plugin.common.MethodChannel
import org.json.JSONObject

abstract class BaseFlutterAppNativeLogic : NativeLogic {

    companion object {
        private val TAG = "BaseFlutterAppNativeLogic"

        val errorCodeKey = "errorCode"
        val unknownErrorValue = "UNNKOWN_ERROR_OCCURED"
        val exceptionValue = "EXCEPTION_OCCURED"
        val causeKey = "cause"
    }

    /**
     * Returns the context itself when it is the activity, or the application's activity when given
     * the application. Any other context yields null.
     */
    fun getMainActivity(ctx: Context): MainActivity? {
        if (ctx is MainActivity) {
            return ctx
        } else if (ctx is QuarotiaFlutterApplication) {
            return ctx.mainActivity
        } else {
            return null
        }
    }

    fun getQuarotiaApplication(ctx: Context): QuarotiaFlutterApplication? {
        if (ctx is MainActivity) {
            // The safe cast yields null when the activity's application is not a
            // QuarotiaFlutterApplication.
            return ctx.application as? QuarotiaFlutterApplication
        } else if (ctx is QuarotiaFlutterApplication) {
            return ctx
        } else {
            return null
        }
    }

    /**
     * Every new reply starts with result false, so a success must be marked explicitly.
     */
    fun createResultJson(): JSONObject {
        return setResultFalse(JSONObject())
    }

    fun setResultFalse(json: JSONObject): JSONObject {
        json.put("result", false)
        return json
    }

    fun setResultTrue(json: JSONObject): JSONObject {
        json.put("result", true)
        return json
    }

    // Sends a failed result with the unknown-error code and the given cause as a JSON string.
    fun sendError(causeMsg: String, result: MethodChannel.Result) {
        val errorResult = createResultJson()
        this.setResultFalse(errorResult)
        errorResult.put(errorCodeKey, unknownErrorValue)
        errorResult.put(causeKey, causeMsg)
        // The error goes out through success as a JSON string, not through the channel's error
        // callback.
        result.success(errorResult.toString())
    }

}

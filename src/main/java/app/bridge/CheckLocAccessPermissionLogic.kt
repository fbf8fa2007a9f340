/*
 * Answers a synchronous query by placing the location tracker singleton's status JSON under
 * serviceStatus and always marking the result true.
 */
package app.bridge

import android.content.Context
import app.base.BaseFlutterAppNativeLogic
import app.base.JsonLogic
import app.nativebridge.GeoLocationTracker
import org.json.JSONObject

/**
 * 位置情報権限アクセスステータス取得のLogic.
 *
 */
class CheckLocAccessPermissionLogic : BaseFlutterAppNativeLogic(), JsonLogic {
    companion object {
        private val TAG = "CheckLocAccessPermissionLogic";
    }

    override fun execute(ctx: Context, params: JSONObject?): JSONObject {
        var resultJson = createResultJson()
        resultJson.put("serviceStatus", GeoLocationTracker.getInstance().buildStatusJson())
        return setResultTrue(resultJson);
    }
}

/*
 * Answers a location-permission call from the Dart side later rather than at once. handle parks
 * the channel's reply in a static slot on MainActivity and starts the system request.
 * applyPermissionResult then completes that reply with a JSON string whose granted flag tells
 * whether any of the requested permissions was granted.
 */
package app.bridge

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import app.base.BaseFlutterAppNativeLogic
import app.base.CallbackLogic
import app.nativebridge.GeoLocationTracker
import io.flutter.plugin.common.MethodChannel
import jp.co.quarotia.activity.MainActivity
import org.json.JSONObject

/**
 * Asks for the location permission; the reply waits in MainActivity.pendingResult until the
 * activity routes the user's answer to applyPermissionResult.
 */
class OpenLocationPermissionLogic : BaseFlutterAppNativeLogic(), CallbackLogic {
    override fun handle(ctx: Context, params: JSONObject?, handler: MethodChannel.Result) {
        val activity = getMainActivity(ctx)
        // Without an activity, no request is made and the call fails at once through sendError.
        if (activity == null) {
            sendError("位置情報権限要求時Activity取得不可", handler)
            return
        }
        // The handler is stored before the request starts, so an answer arriving at any later time
        // finds it waiting.
        MainActivity.pendingResult = handler
        ActivityCompat.requestPermissions(activity,
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
            GeoLocationTracker.getPermissionRequestCode())
    }

    fun applyPermissionResult(results: IntArray) {
        val result = createResultJson()
        // True if either fine or coarse location was granted. An empty results array, as in a
        // cancelled request, gives false.
        result.put("granted", results.contains(PackageManager.PERMISSION_GRANTED))
        // If no handler is waiting, nothing is sent.
        MainActivity.pendingResult?.success(setResultTrue(result).toString())
    }
}

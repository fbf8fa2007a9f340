package jp.co.quarotia.activity

import android.util.Log
import app.nativebridge.GeoLocationTracker
import app.bridge.OpenLocationPermissionLogic
import kotlinx.coroutines.delay

class LocationResultLambda (
    private val results: IntArray,
    private val permissionLogic: OpenLocationPermissionLogic,
) {
    suspend fun invokeSuspend() {
        // Tracking restarts only when some entry is 0. An empty array skips the restart.
        if (results.contains(0)) {
            Log.d(MainActivity.tag, "LocationManagerを再START")
            GeoLocationTracker.getInstance().startTracking()
            // The 500 ms pause lets the restarted tracker run before the result is applied.
            delay(500)
            Log.d(MainActivity.tag, "LocationManager再STARTwait end")
        }

        Log.d(MainActivity.tag, "設定結果をFlutterへ通知")
        
        permissionLogic.applyPermissionResult(results)

        // Cleared last, after the result has been applied.
        MainActivity.pendingResult = null
    }

}

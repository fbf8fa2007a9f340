package jp.co.quarotia.activity

import android.util.Log
import app.nativebridge.GeoLocationTracker

class LocationRestartLambda(
    private val results: IntArray,
) {
    suspend fun invokeSuspend() {
        // Same restart rule as LocationResultLambda, but with no wait and no result passed on.
        if (results.contains(0)) {
            Log.d(MainActivity.tag, "LocationManagerを再START")
            GeoLocationTracker.getInstance().startTracking()

            Log.d(MainActivity.tag, "LocationManager再STARTwait end")
        }

    }

}

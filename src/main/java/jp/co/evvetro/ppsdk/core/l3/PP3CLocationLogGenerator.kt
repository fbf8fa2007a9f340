/*
 * Stores each location as a non-atomic log row of the caller's type, holding latitude, longitude
 * and accuracy.
 */
package jp.co.evvetro.ppsdk.core.l3

import android.location.Location
import jp.co.evvetro.ppsdk.core.interfaces.PP3CSDKContextIF
import org.json.JSONObject

/** Location logs, written to the log DB. */
class PP3CLocationLogGenerator(private val sdkContext: PP3CSDKContextIF) {
    fun saveLocation(logType: String, location: Location) {
        // time is the fix's own epoch milliseconds, not when it was logged; that is the row's
        // created stamp.
        sdkContext.logDBAccessor.insert(logType, false, JSONObject()
            .put("lat", location.latitude)
            .put("lng", location.longitude)
            .put("accuracy", location.accuracy.toDouble())
            .put("time", location.time)
            .toString())
    }
}

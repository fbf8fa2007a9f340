/*
 * Returns the current "lat" and "lng" from GeoLocationTracker when fine location permission is
 * granted, and otherwise a reply tagged with ERR_CD_NO_PERMISSION, which other classes can read
 * through getNoPermissionCode.
 */
package app.bridge

import android.content.Context
import app.base.BaseFlutterAppNativeLogic
import app.base.JsonLogic
import app.nativebridge.GeoLocationTracker
import org.json.JSONObject

class NoPermissionLogic : BaseFlutterAppNativeLogic(), JsonLogic {
    companion object{
        private val noPermissionCode = "ERR_CD_NO_PERMISSION"
        fun getNoPermissionCode() : String {
           return noPermissionCode
        }
        private val emptyString = ""
    }

    override fun execute(ctx: Context, json: JSONObject?): JSONObject {
        val ret = createResultJson()
        val tracker = GeoLocationTracker.getTracker()
        // Without permission no location is read, and the reply is returned without setResultTrue.
        if (!tracker.hasFineLocationPermission()) {
            ret.put(exceptionValue,noPermissionCode)
            ret.put(causeKey,"not permited")
            return ret
        }else{
            try {
                val loc = tracker.getLocationMap()
                ret.put("lat", loc["lat"])
                ret.put("lng", loc["lng"])
                setResultTrue(ret)
                return ret
            } catch (e: Throwable) {
                ret.put(exceptionValue,unknownErrorValue)
                ret.put(causeKey,e.localizedMessage)
                // A failure whose cause is a SecurityException is reported with the no-permission
                // code, overwriting the generic values written just above; any other failure keeps
                // unknownErrorValue and the message.
                if (e.cause != null) {
                    when (e.cause) {
                        is SecurityException -> {
                            ret.put(exceptionValue, NoPermissionLogic.getNoPermissionCode())
                            ret.put(causeKey, "not permited")
                            return ret
                        }
                    }
                }
                return ret
            }
        }
    }
}

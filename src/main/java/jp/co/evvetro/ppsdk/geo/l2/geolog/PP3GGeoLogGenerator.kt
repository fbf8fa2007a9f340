/*
 * Writes the geo library's logs through the SDK context. Locations go to the shared location log
 * generator under the "geo_location" kind. Each geo event becomes one JSON row inserted into the
 * log DB under "geo_event".
 */
package jp.co.evvetro.ppsdk.geo.l2.geolog

import android.location.Location
import android.os.HandlerThread
import jp.co.evvetro.ppsdk.core.interfaces.PP3CSDKContextIF
import jp.co.evvetro.ppsdk.geo.interfaces.PP3GGeoContextIF
import jp.co.evvetro.ppsdk.geo.interfaces.PP3GGeoLogGeneratorIF
import org.json.JSONObject

/** Geo logs in the SDK's log DB: each location used ("geo_location") and each geo event ("geo_event"). */
class PP3GGeoLogGenerator(private val sdkContext: PP3CSDKContextIF, private val geoContext: PP3GGeoContextIF) : PP3GGeoLogGeneratorIF {
    /**
     * Does nothing on a state change; logs are written only when a save method is called.
     */
    override fun updateState(sdkThread: HandlerThread) {
    }

    override fun saveLocationLog(location: Location) {
        sdkContext.locationLogGenerator.saveLocation("geo_location", location)
    }

    override fun saveGeoEventLog(geoId: Int, event: String) {
        // The row is a JSON string such as {"geo_id":12,"event":"..."}, and the true flag is
        // passed through to insert unchanged.
        sdkContext.logDBAccessor.insert("geo_event", true, JSONObject().put("geo_id", geoId).put("event", event).toString())
    }
}

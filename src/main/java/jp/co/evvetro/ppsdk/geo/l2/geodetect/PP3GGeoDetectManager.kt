/*
 * Keeps fused location updates running while geo works and turns each location into geo events.
 * updateState requests or removes the updates as a broadcast PendingIntent only when the working
 * state changes. updateGeo, detectGeo and checkIn all lead to the synchronized detect, which logs
 * the location, refreshes its mesh's data, compares each candidate area's distance with its stored
 * state, and stores the new state before logging and announcing the event. announce relays the
 * event once per tag of the area, then broadcasts it once to the app.
 */
package jp.co.evvetro.ppsdk.geo.l2.geodetect

import android.Manifest
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.HandlerThread
import androidx.core.content.ContextCompat
import com.google.android.gms.location.GeofencingEvent
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import jp.co.evvetro.ppsdk.core.PPCheckInResult
import jp.co.evvetro.ppsdk.core.checkin.CheckInManager
import jp.co.evvetro.ppsdk.core.interfaces.PP3CLibraryRelayDataEntity
import jp.co.evvetro.ppsdk.core.interfaces.PP3CSDKContextIF
import jp.co.evvetro.ppsdk.geo.PPGEOReceiver
import jp.co.evvetro.ppsdk.geo.interfaces.PP3GGeoContextIF
import jp.co.evvetro.ppsdk.geo.interfaces.PP3GGeoDetectManagerIF
import jp.co.evvetro.ppsdk.geo.interfaces.PP3GGeoStateDBEntity
import jp.co.evvetro.ppsdk.geo.l2.PP3GGeoEventReceiver
import jp.co.evvetro.ppsdk.geo.l2.georesource.PP3GGeoResourceManager
import jp.co.evvetro.ppsdk.geo.l3.db.dao.DbTimestamp
import org.json.JSONObject

/**
 * Geo detection: location updates from the fused provider while geo is on, and the hit test of a
 * location against the stored areas of its mesh and those it is at or inside (each area a circle:
 * lat, lng, radius in metres).
 * Entering an area is "at", staying "inside", going out "left"; each event is stored, logged,
 * relayed to the notice side with its tags' notices, and broadcast to the app's PPGEOReceiver.
 * It is also the geo library's check-in.
 */
class PP3GGeoDetectManager(private val sdkContext: PP3CSDKContextIF, private val geoContext: PP3GGeoContextIF) :
    PP3GGeoDetectManagerIF, CheckInManager.CheckInService {
    companion object {
        const val ACTION_LOCATION_CHANGED = "jp.pp.geofence.location.changed"
        /**
         * 5 × 60 × 1000 = 300000 ms, five minutes between requested updates.
         */
        private const val UPDATE_INTERVAL_MILLIS = 5 * 60 * 1000L
    }

    private val context: Context get() = sdkContext.applicationContext
    /**
     * Compared with the working state, so repeated calls with the same state do nothing.
     */
    private var updating = false

    override fun setup() {
        // Registers this manager as the check-in service under the key "geo".
        CheckInManager.checkInServices["geo"] = this
    }

    override fun updateState(sdkThread: HandlerThread) {
        val working = geoContext.geoStateAccessor?.isGeoWorking == true
        if (working == updating) return
        updating = working
        try {
            val client = LocationServices.getFusedLocationProviderClient(context)
            if (working) {
                client.requestLocationUpdates(LocationRequest.Builder(Priority.PRIORITY_BALANCED_POWER_ACCURACY, UPDATE_INTERVAL_MILLIS).build(), updatesIntent())
            } else {
                // Removal finds the request because updatesIntent builds an equal PendingIntent:
                // same request code 0, receiver and action.
                client.removeLocationUpdates(updatesIntent())
            }
        } catch (e: SecurityException) {
            // Without location permission the call throws SecurityException, which is written as a
            // debug log with its message.
            sdkContext.debugLogGenerator.generateDebugLog("debug", "位置情報更新不可: ${e.message}", null)
        }
    }

    /**
     * FLAG_UPDATE_CURRENT reuses the one PendingIntent, and it is mutable so the location service
     * can add its results to the intent.
     */
    private fun updatesIntent(): PendingIntent = PendingIntent.getBroadcast(context, 0,
        Intent(context, PP3GGeoEventReceiver::class.java).setAction(ACTION_LOCATION_CHANGED),
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE)

    override fun updateGeo(location: Location?) {
        if (geoContext.geoStateAccessor?.isGeoWorking != true) return
        // A null location falls back to the newest last known one; with neither, nothing is
        // detected.
        detect(location ?: lastKnownLocation() ?: return)
    }

    override fun detectGeo(intent: Intent) {
        // An intent without a geofencing event or triggering location is ignored; otherwise it
        // takes the updateGeo path, working check included.
        GeofencingEvent.fromIntent(intent)?.triggeringLocation?.let { updateGeo(it) }
    }

    private fun lastKnownLocation(): Location? {
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        return try {
            // Asks every provider and keeps the newest location by time: locations at 1000 and
            // 2000 ms give the one at 2000.
            manager.allProviders.mapNotNull { manager.getLastKnownLocation(it) }.maxByOrNull { it.time }
        } catch (e: SecurityException) {
            null
        }
    }

    /**
     * Synchronized so that runs from location updates and from check-in do not interleave their
     * state reads and writes.
     */
    @Suppress("UNCHECKED_CAST")
    @Synchronized
    private fun detect(location: Location) {
        val db = geoContext.geoDBAccessor ?: return
        geoContext.geoLogGenerator.saveLocationLog(location)
        // The mesh's data is brought up to date before the area query below, so areas of a newly
        // entered mesh can be found.
        geoContext.geoResourceManager.updateResource(location)
        // The areas of the location's mesh, and those the device is at or inside wherever they lie.
        val held = (db.getGeoDataList(Int.MAX_VALUE, "geo_state") as List<JSONObject>?).orEmpty()
            .filter { it.optString("geo_state") in setOf("at", "inside") }.map { it.getInt("geo_id") }
        // An area returned by both queries appears once, by its id; an area with no stored row
        // gets a null previous state.
        val areas = ((db.getGeoDataListByMeshList(arrayListOf(PP3GGeoResourceManager.meshOf(location)), null, null) as List<String>?).orEmpty() +
            (db.getGeoDataListByGeoIDList(ArrayList(held)) as List<String>?).orEmpty()).map { JSONObject(it) }.distinctBy { it.getInt("id") }
        val states = (db.getGeoStateDataListByGeoIDList(ArrayList(areas.map { it.getInt("id") })) as List<PP3GGeoStateDBEntity>?).orEmpty()
            .associateBy { it.geoID }
        for (area in areas) {
            val geoId = area.getInt("id")
            val distance = FloatArray(1)
            Location.distanceBetween(location.latitude, location.longitude, area.getDouble("lat"), area.getDouble("lng"), distance)
            // distanceBetween writes metres into distance[0]; with radius 100, a distance of 80 m
            // or exactly 100 m counts as inside.
            val inside = distance[0] <= area.getDouble("radius")
            val previous = states[geoId]?.geoState
            // Null or left plus inside gives at; at plus inside gives inside; inside plus inside
            // gives nothing; at or inside plus outside gives left. So inside fires once after at.
            val event = when {
                inside && previous != "at" && previous != "inside" -> "at"
                inside && previous == "at" -> "inside"
                !inside && (previous == "at" || previous == "inside") -> "left"
                else -> null
            } ?: continue
            val now = DbTimestamp.now()
            // The stored row is reused so the times of earlier events survive; a new area gets a
            // fresh entity with only its id.
            db.registerGeoStateData((states[geoId] ?: PP3GGeoStateDBEntity().apply { geoID = geoId }).apply {
                geoState = event
                created = now
                when (event) {
                    "at" -> geoAtTime = now
                    "inside" -> geoInsideTime = now
                    else -> geoLeftTime = now
                }
            })
            // Logged and announced only after the new state is stored.
            geoContext.geoLogGenerator.saveGeoEventLog(geoId, event)
            announce(area, event)
        }
    }

    /** The event to the notice side, tag by tag with the tag's notices for it, and to the app. */
    @Suppress("UNCHECKED_CAST")
    private fun announce(area: JSONObject, event: String) {
        val db = geoContext.geoDBAccessor ?: return
        val geoId = area.getInt("id")
        // An area without geoarea_tags is relayed to no one and broadcast with an empty tag list.
        val tagIds = area.optJSONArray("geoarea_tags")?.let { tags -> (0 until tags.length()).map { tags.getInt(it) } }.orEmpty()
        val tagNames = ArrayList<String>()
        for (tagId in tagIds) {
            db.getGeoTagDataListByGeoTagId(tagId)?.geoTagName?.let { tagNames += it }
            // Only notices for this event, each id once; an empty list is still relayed.
            val noticeIds = (db.getGeoTagDataAndNoticeDataListByGeoTagId(tagId) as List<JSONObject>?).orEmpty()
                .filter { it.getString("event") == event }.map { it.getInt("notice_id") }.distinct()
            sdkContext.relay(PP3CLibraryRelayDataEntity(PP3CLibraryRelayDataEntity.EventType.geo,
                PP3CLibraryRelayDataEntity.TriggerEventType.valueOf(event), geoId, tagId, noticeIds))
        }
        // setPackage keeps the broadcast within this app; a missing name is sent as an empty
        // string.
        context.sendBroadcast(Intent(PPGEOReceiver.PP_GEO_EVENT_ACTION).setPackage(context.packageName)
            .putExtra("geo_id", geoId)
            .putExtra("geo_name", area.optString("name"))
            .putStringArrayListExtra("geo_tags", tagNames)
            .putExtra("geo_event", event))
    }

    override fun isCheckInAvailable(): String {
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        return when {
            // The checks run in order: geo not started gives 1031, neither coarse nor fine
            // permission gives 1033, location turned off gives 1035, otherwise "0".
            !sdkContext.ppsdkStateAccessor.isGeoStart -> "1031"
            ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED -> "1033"
            !manager.isLocationEnabled -> "1035"
            else -> "0"
        }
    }

    override fun checkIn(params: HashMap<String, Any>?): Pair<String, PPCheckInResult> {
        // With no last known location this returns 1043 and a default result; otherwise detect
        // runs on that location, without the working check updateGeo makes.
        val location = lastKnownLocation() ?: return "1043" to PPCheckInResult()
        detect(location)
        return "0" to PPCheckInResult(location)
    }

    override fun cancelCheckIn() {
    }
}

package jp.co.evvetro.ppsdk.geo.interfaces

import android.content.Intent
import android.location.Location
import android.os.HandlerThread

/** The geo library's parts, made by PP3GGeoContext. */
interface PP3GGeoContextIF {
    val geoDBAccessor: PP3GGeoDBAccessorIF?
    val geoThread: HandlerThread?
    val geoStateAccessor: PP3GGeoStateAccessorIF?
    val geoLogGenerator: PP3GGeoLogGeneratorIF
    val geoResourceManager: PP3GGeoResourceManagerIF
    val geoDetectManager: PP3GGeoDetectManagerIF

    fun setupComponent()

    fun setupCallback()
}

/** Whether geo detection is on: the SDK works and the app has not turned the geo service off. */
interface PP3GGeoStateAccessorIF {
    val isGeoWorking: Boolean
}

/** Geo logs: the locations used and the geo events found. */
interface PP3GGeoLogGeneratorIF {
    fun updateState(sdkThread: HandlerThread)

    fun saveLocationLog(location: Location)

    fun saveGeoEventLog(geoId: Int, event: String)
}

/** The geo data files of the device's mesh, fetched from the data host into the geo DB. */
interface PP3GGeoResourceManagerIF {
    fun setup()

    fun updateState(sdkThread: HandlerThread)

    /** "0" when the mesh's data is in the DB, else an error code. */
    fun updateResource(location: Location): String
}

/** Location updates, and the hit test of a location against the stored areas. */
interface PP3GGeoDetectManagerIF {
    fun setup()

    fun updateState(sdkThread: HandlerThread)

    /** Detects with the location, or the last known one when null. */
    fun updateGeo(location: Location?)

    fun detectGeo(intent: Intent)
}

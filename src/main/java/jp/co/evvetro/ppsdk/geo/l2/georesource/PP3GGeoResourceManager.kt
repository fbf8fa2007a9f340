/*
 * Syncs the geo DB with the data files listed for the mesh of the latest location. updateResource
 * reads the mesh folder's index, deletes known files no longer listed, marks new or changed files
 * for update, then fetches the marked ones and registers their contents. Setup registers a "GEO"
 * updater with the SDK's resource manager. That updater re-runs the sync for the last location
 * seen and answers "0" before any location is known. Result codes are "0" on success, "1031"
 * without a geo DB, and "1042" when the index or any file fails.
 */
package jp.co.evvetro.ppsdk.geo.l2.georesource

import android.location.Location
import android.os.HandlerThread
import jp.co.evvetro.ppsdk.core.interfaces.PP3CS3Obj
import jp.co.evvetro.ppsdk.core.interfaces.PP3CSDKContextIF
import jp.co.evvetro.ppsdk.geo.interfaces.PP3GGeoContextIF
import jp.co.evvetro.ppsdk.geo.interfaces.PP3GGeoResourceManagerIF
import jp.co.evvetro.ppsdk.geo.interfaces.PP3GGeoS3FilePathDBEntity
import kotlin.math.floor

/**
 * Brings the geo data files of a location's mesh (geo/<package>/v1/areas/<mesh>/ on the data
 * host) into the geo DB: listed files are registered, new or changed ones fetched and saved, files
 * no longer listed dropped with their areas.
 */
class PP3GGeoResourceManager(private val sdkContext: PP3CSDKContextIF, private val geoContext: PP3GGeoContextIF) : PP3GGeoResourceManagerIF {
    companion object {
        /** The first-level grid mesh of a location, e.g. 35.68, 139.76 gives "5339". */
        fun meshOf(location: Location): String =
            String.format(java.util.Locale.US, "%d%02d", floor(location.latitude * 1.5).toInt(), floor(location.longitude).toInt() - 100)
    }

    /**
     * Written by updateResource and read by the "GEO" updater, which may run on another thread.
     */
    @Volatile
    private var lastLocation: Location? = null

    override fun setup() {
        // The updater returns updateResource's code, or "0" when lastLocation is still null.
        sdkContext.s3ResourceManager.addUpdater("GEO") { lastLocation?.let { updateResource(it) } ?: "0" }
    }

    override fun updateState(sdkThread: HandlerThread) {
    }

    /**
     * Synchronized, so two syncs never interleave their delete, register and fetch steps on the
     * same DB.
     */
    @Suppress("UNCHECKED_CAST")
    @Synchronized
    override fun updateResource(location: Location): String {
        // Stored before the DB check, so a later updater run retries this location even if this
        // run stops early.
        lastLocation = location
        val db = geoContext.geoDBAccessor ?: return "1031"
        val mesh = meshOf(location)
        val now = System.currentTimeMillis()
        // For mesh "5339" the folder is "geo/<package>/v1/areas/5339/".
        val folder = "geo/" + sdkContext.applicationContext.packageName + "/v1/areas/" + mesh + "/"
        // The "?t=" query with the current millis goes on every request. A null index ends the run
        // with "1042" before the DB is touched.
        val index = sdkContext.s3ResourceAccessor.listObjects(folder + "index.json?t=$now") ?: return "1042"
        // Files of this mesh already known to the DB, read with the flag false; a null result
        // counts as none.
        val known = (db.getS3FilePathListByMeshList(arrayListOf(mesh), false) as List<PP3GGeoS3FilePathDBEntity>?).orEmpty()
        val listed = index.files.map { it.s3Key }.toSet()
        // Known files the index no longer lists are deleted with their data before anything new is
        // registered.
        known.filter { it.geoS3FilePath !in listed }.forEach { db.deleteGeoDBDataByGeoS3FilePath(it.geoS3FilePath) }
        for (file in index.files) {
            // A file is registered again only when its key is new or its last-modified value
            // differs. If the DB has "a.json" at "T1" and the index lists "a.json" at "T2",
            // "a.json" is re-registered.
            if (known.none { it.geoS3FilePath == file.s3Key && it.lastUpdateTime == file.fileLastModified }) {
                db.registerOrUpdateGeoS3FilePath(PP3GGeoS3FilePathDBEntity().apply {
                    geoS3FilePath = file.s3Key
                    lastUpdateTime = file.fileLastModified
                    // The flag marks the file as waiting for a fetch; the second lookup below
                    // reads these back.
                    updateFlag = true
                })
            }
        }
        // Read after registration, so files marked in this run are fetched in this run.
        val pending = (db.getS3FilePathListByMeshList(arrayListOf(mesh), true) as List<PP3GGeoS3FilePathDBEntity>?).orEmpty()
        var failed = false
        // Each file is requested with the same "?t=" query. The callback strips everything from
        // "?" on, so data is registered under the bare key. One failing file sets failed but does
        // not stop the others.
        sdkContext.s3ResourceAccessor.getMultiObj(ArrayList(pending.map { PP3CS3Obj(it.geoS3FilePath + "?t=$now", it.lastUpdateTime) })) { file, json ->
            if (json == null || !db.registerGeoDBData(json, file.url.substringBefore("?"), file.getS3FileLastModified())) failed = true
        }
        return if (failed) "1042" else "0"
    }
}

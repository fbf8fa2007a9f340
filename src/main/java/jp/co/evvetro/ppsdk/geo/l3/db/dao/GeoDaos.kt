/*
 * DAOs over the geo SQLite DB, each wrapping a caller-supplied SQLiteDatabase and running
 * parameterised raw queries whose cursors are closed by use. Areas link to data files through
 * geo_data_and_s3file and to tags through geo_tag_data_and_geo_data, while tags link to notices
 * through geo_tag_data_and_notice_data. States are keyed by geo_id. IN clauses get one "?" per
 * value from placeholders, with every value bound as its toString. Rows come back as entities or,
 * for areas and notices, as JSON strings or objects. Time stamps written here come from
 * DbTimestamp.
 */
package jp.co.evvetro.ppsdk.geo.l3.db.dao

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import jp.co.evvetro.ppsdk.geo.interfaces.PP3GGeoS3FilePathDBEntity
import jp.co.evvetro.ppsdk.geo.interfaces.PP3GGeoStateDBEntity
import jp.co.evvetro.ppsdk.geo.interfaces.PP3GGeoTagDataDBEntity
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/** The geo DB's time stamps: UTC "yyyy/MM/dd HH:mm:ss.SSS". */
object DbTimestamp {
    /**
     * Fixed-width, zero-padded UTC text, so comparing two stamps as strings orders them by time;
     * deleteBefore and deleteLeftBefore rely on this.
     */
    fun now(): String = of(Date())

    /**
     * Builds a new formatter on each call, so no formatter instance is shared between threads.
     */
    fun of(date: Date): String =
        SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(date)
}

/**
 * placeholders(3) gives "?,?,?". Zero gives an empty string, which is why the callers that guard
 * return before querying on an empty list.
 */
private fun placeholders(count: Int) = List(count) { "?" }.joinToString(",")

/**
 * Throws when the result set lacks the named column. The value is null for SQL NULL.
 */
private fun Cursor.string(column: String): String? = getString(getColumnIndexOrThrow(column))

private fun Cursor.int(column: String): Int = getInt(getColumnIndexOrThrow(column))

/** The geo areas (geo_data: each area's JSON). */
class GeoDataDao(private val db: SQLiteDatabase) {
    fun findByIds(geoIds: List<*>): ArrayList<String> {
        // No query runs for an empty id list. Results are ordered by geo_id, not by the order of
        // the given ids.
        if (geoIds.isEmpty()) return ArrayList()
        return list("SELECT geo_data FROM geo_data WHERE geo_id IN (${placeholders(geoIds.size)}) ORDER BY geo_id",
            geoIds.map { it.toString() }.toTypedArray())
    }

    /** The areas of the data files of these meshes; geoIdField/archive narrow to one area or to areas at or above an id. */
    fun findByMeshList(meshes: List<*>, archive: Int?, geoIdField: Int?): ArrayList<String> {
        if (meshes.isEmpty()) return ArrayList()
        // Bound values follow the order of the "?" marks: meshes first, then geoIdField, then
        // archive.
        val args = meshes.map { it.toString() }.toMutableList()
        var where = "p.geo_mesh IN (${placeholders(meshes.size)})"
        if (geoIdField != null) { where += " AND g.geo_id = ?"; args += geoIdField.toString() }
        // With meshes ["5339"], geoIdField 7 and archive null, the clause is "p.geo_mesh IN (?)
        // AND g.geo_id = ?" with args ["5339","7"]. Given both values, both conditions apply.
        if (archive != null) { where += " AND g.geo_id >= ?"; args += archive.toString() }
        // DISTINCT returns an area once even when it links to several files of the given meshes.
        return list("SELECT DISTINCT g.geo_id, g.geo_data FROM geo_data g JOIN geo_data_and_s3file l ON l.geo_id = g.geo_id " +
            "JOIN geo_s3file_path p ON p._id = l.geo_s3_file_path_id WHERE $where ORDER BY g.geo_id", args.toTypedArray())
    }

    /** The areas whose tags name the inside push. */
    fun findByInsidePushId(pushId: Int): ArrayList<String> =
        list("SELECT DISTINCT g.geo_id, g.geo_data FROM geo_data g JOIN geo_tag_data_and_geo_data t ON t.geo_id = g.geo_id " +
            "JOIN geo_tag_data_and_notice_data n ON n.geo_tag_id = t.geo_tag_id WHERE n.inside_push_id = ? ORDER BY g.geo_id", arrayOf(pushId.toString()))

    // Only the geo_data column is read. A NULL geo_data throws through the non-null assertion.
    private fun list(sql: String, args: Array<String>): ArrayList<String> = db.rawQuery(sql, args).use { cursor ->
        ArrayList<String>().apply { while (cursor.moveToNext()) add(cursor.string("geo_data")!!) }
    }
}

/** The geo tags (geo_tag_data). */
class GeoTagDao(private val db: SQLiteDatabase) {
    fun findById(geoTagId: Int): PP3GGeoTagDataDBEntity? =
        db.rawQuery("SELECT * FROM geo_tag_data WHERE geo_tag_id = ?", arrayOf(geoTagId.toString())).use { cursor ->
            if (!cursor.moveToFirst()) return null
            PP3GGeoTagDataDBEntity().apply {
                geoTagID = cursor.int("geo_tag_id")
                geoTagName = cursor.string("geo_tag_name")
                created = cursor.string("created")
            }
        }
}

/** The links of tags to areas (geo_tag_data_and_geo_data), with the tags' names. */
class GeoTagDataDao(private val db: SQLiteDatabase) {
    fun findByGeoAndTag(geoId: Int, geoTagId: Int): List<PP3GGeoTagDataDBEntity> = getGeoTagDataAndGeoDataList(geoId, geoTagId)

    /** The tags of the area (one tag when geoTagId is given). */
    fun getGeoTagDataAndGeoDataList(geoId: Int, geoTagId: Int?): ArrayList<PP3GGeoTagDataDBEntity> {
        val args = arrayListOf(geoId.toString())
        // LEFT JOIN keeps links whose tag row is missing; their geoTagName is null.
        var sql = "SELECT l.geo_tag_id, l.geo_id, l.created, t.geo_tag_name FROM geo_tag_data_and_geo_data l " +
            "LEFT JOIN geo_tag_data t ON t.geo_tag_id = l.geo_tag_id WHERE l.geo_id = ?"
        if (geoTagId != null) { sql += " AND l.geo_tag_id = ?"; args += geoTagId.toString() }
        return db.rawQuery(sql, args.toTypedArray()).use { cursor ->
            ArrayList<PP3GGeoTagDataDBEntity>().apply {
                while (cursor.moveToNext()) add(PP3GGeoTagDataDBEntity().apply {
                    geoTagID = cursor.int("geo_tag_id")
                    geoID = cursor.int("geo_id")
                    geoTagName = cursor.string("geo_tag_name")
                    created = cursor.string("created")
                })
            }
        }
    }

    /**
     * Opens a GeoTagDao over the same database for a single tag lookup.
     */
    fun getGeoTagData(geoTagId: Int): PP3GGeoTagDataDBEntity? = GeoTagDao(db).findById(geoTagId)
}

/** The notices of tags (geo_tag_data_and_notice_data): which notice, on which event, for which inside push. */
class GeoNoticeDao(private val db: SQLiteDatabase) {
    fun findNotice(geoTagId: Int, noticeId: Int, insidePushId: Int?): List<JSONObject> =
        noticesOfTag(geoTagId).filter { it.getInt("notice_id") == noticeId && (insidePushId == null || it.optInt("inside_push_id", -1) == insidePushId) }

    /**
     * Rows come back in _id order, that is, the order in which they were inserted.
     */
    fun noticesOfTag(geoTagId: Int): ArrayList<JSONObject> =
        db.rawQuery("SELECT notice_id, event, inside_push_id FROM geo_tag_data_and_notice_data WHERE geo_tag_id = ? ORDER BY _id",
            arrayOf(geoTagId.toString())).use { cursor ->
            ArrayList<JSONObject>().apply {
                while (cursor.moveToNext()) add(JSONObject()
                    .put("notice_id", cursor.int("notice_id"))
                    .put("event", cursor.string("event"))
                    .put("inside_push_id", if (cursor.isNull(2)) null else cursor.getInt(2)))
            }
        }
}

/** Where the device stands against each area (geo_state). */
class GeoStateDao(private val db: SQLiteDatabase) {
    fun getGeoStateList(geoIds: ArrayList<*>): ArrayList<PP3GGeoStateDBEntity> {
        // An empty id list returns an empty list without a query.
        if (geoIds.isEmpty()) return ArrayList()
        return states("SELECT * FROM geo_state WHERE geo_id IN (${placeholders(geoIds.size)})", geoIds.map { it.toString() }.toTypedArray())
    }

    /**
     * Joins on the tag links, so an area linked to the tag once gives one state row.
     */
    fun getGeoStateListByGeoTagId(geoTagId: Int): ArrayList<PP3GGeoStateDBEntity> =
        states("SELECT s.* FROM geo_state s JOIN geo_tag_data_and_geo_data l ON l.geo_id = s.geo_id WHERE l.geo_tag_id = ?", arrayOf(geoTagId.toString()))

    /**
     * geo_id is added only for insert, because update matches on it instead. insert returns -1 on
     * failure, which maps to null.
     */
    fun insertGeoState(state: PP3GGeoStateDBEntity): Int? =
        if (db.insert("geo_state", null, values(state).apply { put("geo_id", state.geoID) }) < 0) null else state.geoID

    /**
     * Null when no geo_state row has this geo_id; otherwise the geoID is returned.
     */
    fun updateGeoState(state: PP3GGeoStateDBEntity): Int? =
        if (db.update("geo_state", values(state), "geo_id = ?", arrayOf(state.geoID.toString())) > 0) state.geoID else null

    /**
     * Answers the number of rows deleted, and 0 for an empty list without a query.
     */
    fun deleteByGeoIds(geoIds: ArrayList<*>): Int =
        if (geoIds.isEmpty()) 0 else db.delete("geo_state", "geo_id IN (${placeholders(geoIds.size)})", geoIds.map { it.toString() }.toTypedArray())

    /**
     * Compares created as text against time, so time must be in DbTimestamp's format.
     */
    fun deleteBefore(time: String): Int = db.delete("geo_state", "created < ?", arrayOf(time))

    /** States of areas the device left before time: nothing follows from them any more. */
    fun deleteLeftBefore(time: String): Int = db.delete("geo_state", "geo_state = 'left' AND geo_left_time < ?", arrayOf(time))

    private fun values(state: PP3GGeoStateDBEntity) = ContentValues().apply {
        // An entity with null created gets the current stamp, on update as well as on insert.
        put("created", state.created ?: DbTimestamp.now())
        put("geo_state", state.geoState)
        put("geo_at_time", state.geoAtTime)
        put("geo_inside_time", state.geoInsideTime)
        put("geo_left_time", state.geoLeftTime)
    }

    private fun states(sql: String, args: Array<String>) = db.rawQuery(sql, args).use { cursor ->
        ArrayList<PP3GGeoStateDBEntity>().apply {
            while (cursor.moveToNext()) add(PP3GGeoStateDBEntity().apply {
                geoID = cursor.int("geo_id")
                geoState = cursor.string("geo_state")
                geoAtTime = cursor.string("geo_at_time")
                geoInsideTime = cursor.string("geo_inside_time")
                geoLeftTime = cursor.string("geo_left_time")
                created = cursor.string("created")
            })
        }
    }
}

/** The data host's geo data files (geo_s3file_path). */
class S3FilePathDao(private val db: SQLiteDatabase) {
    /**
     * Null when the path is not stored.
     */
    fun getByGeoS3FilePath(path: String): PP3GGeoS3FilePathDBEntity? =
        files("SELECT * FROM geo_s3file_path WHERE geo_s3_file_path = ?", arrayOf(path)).firstOrNull()

    /** The files of these meshes; with excludeDownloaded, only those that wait for an update. */
    fun getS3FilePathList(meshes: ArrayList<*>, excludeDownloaded: Boolean): ArrayList<PP3GGeoS3FilePathDBEntity> =
        files("SELECT * FROM geo_s3file_path WHERE geo_mesh IN (${placeholders(meshes.size)})" + (if (excludeDownloaded) " AND update_flag = 1" else ""),
            meshes.map { it.toString() }.toTypedArray())

    /**
     * A null mesh lists files of every mesh. Rows come in _id order, at most limit of them.
     */
    fun getList(mesh: String?, limit: Int): ArrayList<PP3GGeoS3FilePathDBEntity> =
        if (mesh == null) files("SELECT * FROM geo_s3file_path ORDER BY _id LIMIT ?", arrayOf(limit.toString()))
        else files("SELECT * FROM geo_s3file_path WHERE geo_mesh = ? ORDER BY _id LIMIT ?", arrayOf(mesh, limit.toString()))

    fun upsert(file: PP3GGeoS3FilePathDBEntity): Boolean {
        val values = ContentValues().apply {
            put("geo_s3_file_path", file.geoS3FilePath)
            put("last_update_time", file.lastUpdateTime)
            put("geo_mesh", file.geoMesh)
            put("update_flag", if (file.updateFlag) 1 else 0)
        }
        // Updates the row with the same path first. created is set only when no row matched and a
        // new row is inserted.
        if (db.update("geo_s3file_path", values, "geo_s3_file_path = ?", arrayOf(file.geoS3FilePath)) > 0) return true
        values.put("created", DbTimestamp.now())
        // True when an existing row was updated or the insert succeeded (insert returns -1 on
        // failure).
        return db.insert("geo_s3file_path", null, values) >= 0
    }

    /**
     * The path, time and mesh columns are asserted non-null, so a NULL there throws while the list
     * is built.
     */
    private fun files(sql: String, args: Array<String>) = db.rawQuery(sql, args).use { cursor ->
        ArrayList<PP3GGeoS3FilePathDBEntity>().apply {
            while (cursor.moveToNext()) add(PP3GGeoS3FilePathDBEntity().apply {
                id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"))
                geoS3FilePath = cursor.string("geo_s3_file_path")!!
                lastUpdateTime = cursor.string("last_update_time")!!
                geoMesh = cursor.string("geo_mesh")!!
                updateFlag = cursor.int("update_flag") == 1
            })
        }
    }
}

/*
 * Stores the geo-area list for one S3 file path in SQLite inside a single transaction. execute
 * gets a GeoDatabaseHelper, begins a transaction on its writable database and calls saveGeoData.
 * saveGeoData clears the path's old data through the accessor and parses the JSON into lists and
 * maps. It then upserts geo_data rows, inserts a new geo_s3file_path row with its link rows, and
 * upserts tags, geo-tag links and notice links. Only a run that reaches the end marks the
 * transaction successful; any earlier false return or exception lets endTransaction roll back the
 * writes.
 */
package jp.co.evvetro.ppsdk.geo.storage.db

import android.content.ContentValues
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import jp.co.evvetro.ppsdk.geo.interfaces.PP3GGeoS3FilePathDBEntity
import jp.co.evvetro.ppsdk.geo.l3.db.dao.DbTimestamp
import jp.co.evvetro.ppsdk.geo.l3.db.dao.GeoDataDao
import jp.co.evvetro.ppsdk.geo.l3.db.dao.GeoNoticeDao
import jp.co.evvetro.ppsdk.geo.l3.db.dao.GeoTagDao
import jp.co.evvetro.ppsdk.geo.l3.db.dao.GeoTagDataDao
import jp.co.evvetro.ppsdk.geo.storage.db.helper.GeoDatabaseHelper
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * ジオデータのテーブル保存時に必要な処理。
 */
internal class GeoDataSaveTask(
    private val context: GeoDbAccessor,
    private val geoS3FilePath: String,
    private val geoListJson: String,
    private val lastUpdateTime: String,
) : GeoDbOperation() {

    /**
     * Returns saveGeoData's result, so a false from any of its steps also means the transaction
     * was rolled back.
     */
    override fun execute(): Boolean {
        // With no helper the task fails before any database work, and there is nothing to close.
        val helper = GeoDatabaseHelper.getInstance(context.context) ?: return false
        try {
            return helper.writableDatabase.run {
                beginTransaction()
                try {
                    saveGeoData(this)
                } catch (e: JSONException) {
                    // A JSONException skips setTransactionSuccessful, so every write is rolled
                    // back, and the task reports failure.
                    return false
                } finally {
                    // Runs on success, on a false return and on any exception. Unless
                    // setTransactionSuccessful was reached, this rolls back every write made in
                    // the transaction. Exceptions other than JSONException still propagate after
                    // it.
                    endTransaction()
                }
            }
        } finally {
            // Closes the helper after every attempt that obtained one, including failed ones.
            helper.close()
        }
    }

    /**
     * UPDATE文で使用する現在時刻(UTC)の文字列を返す。
     */
    private fun currentUtcTimestamp(): String {
        // Builds a new formatter on each call because SimpleDateFormat is not thread-safe. The
        // result has the shape year/month/day hour:minute:second.millis in UTC.
        val format = SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS", Locale.US)
        format.timeZone = TimeZone.getTimeZone("UTC")
        return format.format(Date())
    }

    @Suppress("LongMethod")
    private fun saveGeoData(db: SQLiteDatabase): Boolean {
        // Old rows for this path are removed first, so the inserts below start from a clean state
        // for it. A false here ends the task before anything is parsed.
        if (!context.deleteS3FilePathAndRelatedData(db, geoS3FilePath)) {
            return false
        }

        // geoIdList and geoAreaTagIdAndGeoAreaTagNameList keep JSON order and may hold duplicates.
        // The maps keep the last entry per id. For example, geoareas [{id:5, geoarea_tags:[1,2]}]
        // gives geoIdList [5], saveGeoDataList {5: its JSON} and geoIdAndGeoAreaTagList {5:
        // [1,2]}.
        val geoIdList = mutableListOf<Int>()
        val saveGeoDataList = hashMapOf<Int, String>()
        val geoIdAndGeoAreaTagList = hashMapOf<Int, ArrayList<Int>>()
        val geoAreaTagIdAndGeoAreaTagNameList = mutableListOf<Int>()
        val saveGeoAreaTagList = hashMapOf<Int, String>()
        val geoAreaTagIdAndNoticesJsonArray = hashMapOf<Int, JSONArray>()
        val obj = JSONObject(geoListJson)
        // Without a geoareas array the task fails. A malformed geoListJson makes the JSONObject
        // constructor throw JSONException, which execute turns into false.
        val arrayGeo = obj.optJSONArray("geoareas") ?: return false
        for (i1 in 0 until arrayGeo.length()) {
            val geoObj = arrayGeo.optJSONObject(i1)
            // Entries whose id is not an Int are skipped entirely.
            val geoId = geoObj.opt("id") as? Int ?: continue
            geoIdList.add(geoId)
            saveGeoDataList[geoId] = geoObj.toString()
            // An area without geoarea_tags is still saved and linked to the S3 file, but it gets
            // no tag links.
            val jsonGeoAreaTags = geoObj.optJSONArray("geoarea_tags") ?: continue
            val geoAreaTagIds = arrayListOf<Int>()
            for (j1 in 0 until jsonGeoAreaTags.length()) {
                // The continue in the argument skips only that tag element, so non-Int tag ids are
                // dropped and the rest are kept.
                geoAreaTagIds.add(jsonGeoAreaTags.opt(j1) as? Int ?: continue)
            }
            geoIdAndGeoAreaTagList[geoId] = geoAreaTagIds
        }

        // A missing top-level geoarea_tags array is treated as empty, so no tags or notices are
        // stored.
        val jsonGeoAreaTags = obj.optJSONArray("geoarea_tags") ?: JSONArray()
        for (i2 in 0 until jsonGeoAreaTags.length()) {
            val geoAreaTagObj = jsonGeoAreaTags.optJSONObject(i2)
            val geoAreaTagId = geoAreaTagObj.opt("id") as? Int ?: continue
            geoAreaTagIdAndGeoAreaTagNameList.add(geoAreaTagId)
            // The id is recorded before the name check. A tag without a String name therefore
            // stays in the list but is skipped when tags are saved, and its notices are never
            // read.
            saveGeoAreaTagList[geoAreaTagId] = geoAreaTagObj.opt("name") as? String ?: continue
            val notices = geoAreaTagObj.optJSONArray("notices") ?: continue
            geoAreaTagIdAndNoticesJsonArray[geoAreaTagId] = notices
        }

        // Upsert by geo_id. An existing row gets its data replaced and created refreshed;
        // otherwise a row is inserted.
        for ((geoId, geoData) in saveGeoDataList) {
            val geoDataDao = GeoDataDao(db)
            val data = geoDataDao.findByIds(arrayListOf(geoId))
            if (data.isNullOrEmpty()) {
                val values = ContentValues().apply {
                    put("geo_id", geoId)
                    put("geo_data", geoData)
                    put("created", DbTimestamp.now())
                }
                // insert returns -1 on failure; returning false here leaves the transaction
                // unmarked.
                if (db.insert("geo_data", null, values) < 0) return false
            } else {
                val values = ContentValues().apply {
                    put("geo_id", geoId)
                    put("geo_data", geoData)
                    put("created", DbTimestamp.now())
                }
                if (db.update("geo_data", values, "geo_id = ?", arrayOf("$geoId")) < 0) return false
            }
        }

        // update_flag is always stored as 0, and geo_mesh comes from the accessor's parsing of the
        // path.
        val s3FileDb = PP3GGeoS3FilePathDBEntity().apply {
            this.geoS3FilePath = this@GeoDataSaveTask.geoS3FilePath
            this.lastUpdateTime = this@GeoDataSaveTask.lastUpdateTime
            this.geoMesh = context.extractGeoMesh(this@GeoDataSaveTask.geoS3FilePath)
            updateFlag = false
        }
        val candidateValue = ContentValues().apply {
            put("geo_s3_file_path", s3FileDb.geoS3FilePath)
            put("last_update_time", s3FileDb.lastUpdateTime)
            put("geo_mesh", s3FileDb.geoMesh)
            put("update_flag", if (s3FileDb.updateFlag) 1 else 0)
            put("created", DbTimestamp.now())
        }
        // The new row id becomes geo_s3_file_path_id in every link row inserted next.
        val geoS3FileId = db.insert("geo_s3file_path", null, candidateValue)
        if (geoS3FileId < 0) return false

        // Links every parsed geo id to this S3 file row, once per occurrence in geoIdList.
        for (geoId in geoIdList) {
            val values = ContentValues().apply {
                put("geo_s3_file_path_id", geoS3FileId)
                put("geo_id", geoId)
                put("created", DbTimestamp.now())
            }
            if (db.insert("geo_data_and_s3file", null, values) < 0) return false
        }

        // Only tags that got a name are saved. A tag counts as existing only when findById returns
        // a row with a non-null created.
        for (geoAreaTagIdAndGeoAreaTagName in geoAreaTagIdAndGeoAreaTagNameList) {
            val geoAreaTagName = saveGeoAreaTagList[geoAreaTagIdAndGeoAreaTagName] ?: continue
            val geoTagDataDao = GeoTagDao(db)
            val data = geoTagDataDao.findById(geoAreaTagIdAndGeoAreaTagName)
            if (data?.created == null) {
                val values = ContentValues().apply {
                    put("geo_tag_id", geoAreaTagIdAndGeoAreaTagName)
                    put("geo_tag_name", geoAreaTagName)
                    put("created", DbTimestamp.now())
                }
                if (db.insert("geo_tag_data", null, values) < 0) return false
            } else {
                val values = ContentValues().apply {
                    put("geo_tag_id", geoAreaTagIdAndGeoAreaTagName)
                    put("geo_tag_name", geoAreaTagName)
                    put("created", DbTimestamp.now())
                }
                if (db.update("geo_tag_data", values, "geo_tag_id = ?", arrayOf("$geoAreaTagIdAndGeoAreaTagName")) < 0) return false
            }
        }

        // Links each area to each of its tag ids. For the example above, rows (5,1) and (5,2) are
        // inserted, or their created is refreshed if they exist.
        for (geoAreaIdAndGeoAreaTagListKey in geoIdList) {
            val geoAreaIdAndGeoAreaTagList = geoIdAndGeoAreaTagList[geoAreaIdAndGeoAreaTagListKey] ?: continue
            for (geoAreaTag in geoAreaIdAndGeoAreaTagList) {
                val geoTagDataAndGeoDataDao = GeoTagDataDao(db)
                val data = geoTagDataAndGeoDataDao.findByGeoAndTag(geoAreaIdAndGeoAreaTagListKey, geoAreaTag)
                if (data.isNullOrEmpty()) {
                    val values = ContentValues().apply {
                        put("created", DbTimestamp.now())
                        put("geo_tag_id", geoAreaTag)
                        put("geo_id", geoAreaIdAndGeoAreaTagListKey)
                    }
                    if (db.insert("geo_tag_data_and_geo_data", null, values) < 0) return false
                } else {
                    // Only created changes. The timestamp is quoted with sqlEscapeString, while
                    // the ids are Ints placed into the SQL directly.
                    val updateDataAndGeoData = "UPDATE geo_tag_data_and_geo_data" +
                        " SET created = ${DatabaseUtils.sqlEscapeString(currentUtcTimestamp())}" +
                        " WHERE geo_tag_id = $geoAreaTag " +
                        "AND geo_id = $geoAreaIdAndGeoAreaTagListKey;"
                    val statement = db.compileStatement(updateDataAndGeoData)
                    try {
                        statement.execute()
                    } finally {
                        statement.close()
                    }
                }
            }
        }

        // Walks tags in their JSON order and processes only tags whose notices array was stored.
        // Notices without an Int id or a String event are skipped.
        for (geoAreaTagIdAndNoticesKey in geoAreaTagIdAndGeoAreaTagNameList) {
            val geoTagDataAndNotices = geoAreaTagIdAndNoticesJsonArray[geoAreaTagIdAndNoticesKey] ?: continue
            for (i1 in 0 until geoTagDataAndNotices.length()) {
                val objGeoTagDataAndGeoNotice = geoTagDataAndNotices.optJSONObject(i1)
                val noticeId = objGeoTagDataAndGeoNotice
                    .opt("id") as? Int ?: continue
                val event = objGeoTagDataAndGeoNotice
                    .opt("event") as? String ?: continue
                // An "inside" notice yields one row per Int push id in inside_push_ids. A missing
                // array yields none.
                if (event == "inside") {
                    val jsonArray = objGeoTagDataAndGeoNotice
                        .optJSONArray("inside_push_ids")
                        ?: JSONArray()
                    for (k in 0 until jsonArray.length()) {
                        val insidePushId = jsonArray.opt(k) as? Int ?: continue

                        val geoNoticeDao = GeoNoticeDao(db)
                        val data = geoNoticeDao.findNotice(
                            geoAreaTagIdAndNoticesKey,
                            noticeId,
                            insidePushId
                        )
                        if (data.isNullOrEmpty()) {
                            val values = ContentValues().apply {
                                put("created", DbTimestamp.now())
                                put("geo_tag_id", geoAreaTagIdAndNoticesKey)
                                put("notice_id", noticeId)
                                put("event", event)
                                put("inside_push_id", insidePushId)
                            }
                            if (db.insert("geo_tag_data_and_notice_data", null, values) < 0) return false
                        } else {
                            val updateNoticeData = "UPDATE geo_tag_data_and_notice_data" +
                                " SET created = ${DatabaseUtils.sqlEscapeString(currentUtcTimestamp())}" +
                                " WHERE geo_tag_id = $geoAreaTagIdAndNoticesKey " +
                                "AND notice_id = $noticeId " +
                                "AND inside_push_id = $insidePushId;"
                            val statement = db.compileStatement(updateNoticeData)
                            try {
                                statement.execute()
                            } finally {
                                statement.close()
                            }
                        }
                    }
                } else {
                    // Any other event is stored as a single row with a null inside_push_id, looked
                    // up with null as the push id.
                    val geoNoticeDao = GeoNoticeDao(db)
                    val data = geoNoticeDao.findNotice(
                        geoAreaTagIdAndNoticesKey,
                        noticeId,
                        null
                    )
                    if (data.isNullOrEmpty()) {
                        val values = ContentValues().apply {
                            put("created", DbTimestamp.now())
                            put("geo_tag_id", geoAreaTagIdAndNoticesKey)
                            put("notice_id", noticeId)
                            put("event", event)
                            putNull("inside_push_id")
                        }
                        if (db.insert("geo_tag_data_and_notice_data", null, values) < 0) return false
                    } else {
                        // This update matches on tag and notice only, so it refreshes created on
                        // every row for that pair, whatever its inside_push_id.
                        val updateNoticeData = "UPDATE geo_tag_data_and_notice_data" +
                            " SET created = ${DatabaseUtils.sqlEscapeString(currentUtcTimestamp())}" +
                            " WHERE geo_tag_id = $geoAreaTagIdAndNoticesKey " +
                            "AND notice_id = $noticeId;"
                        val statement = db.compileStatement(updateNoticeData)
                        try {
                            statement.execute()
                        } finally {
                            statement.close()
                        }
                    }
                }
            }
        }

        // Reached only after every step succeeded. This is the single place that marks the
        // transaction for commit in execute's endTransaction.
        db.setTransactionSuccessful()
        return true
    }
}

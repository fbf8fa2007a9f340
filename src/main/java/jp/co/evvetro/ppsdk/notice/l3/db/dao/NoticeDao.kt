/*
 * Maps rows of the notice table to PP3NNoticeDBEntity and back. Lookups by id are single
 * primary-key queries. Tag lookups read every row in id order and parse each notice's JSON in
 * memory to test the key. update only rewrites an existing row and never inserts one.
 */
package jp.co.evvetro.ppsdk.notice.l3.db.dao

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import jp.co.evvetro.ppsdk.notice.interfaces.PP3NNoticeDBEntity
import org.json.JSONArray
import org.json.JSONObject

/** Reads and writes the notice table. */
class NoticeDao(private val db: SQLiteDatabase) {
    fun findById(noticeId: Int): PP3NNoticeDBEntity? = getNotice(noticeId)

    /**
     * Answers the first matching row; notice_id is the primary key, so there is at most one.
     */
    fun getNotice(noticeId: Int): PP3NNoticeDBEntity? =
        db.query("notice", null, "notice_id = ?", arrayOf(noticeId.toString()), null, null, null).use { cursor ->
            if (cursor.moveToFirst()) entity(cursor) else null
        }

    /** Answers the notice's id, or null when no row changed. */
    fun update(notice: PP3NNoticeDBEntity): Int? {
        val values = ContentValues().apply {
            put("notice_data", notice.noticeData)
            put("notice_s3_file_path", notice.noticeS3FilePath)
            put("last_update_time", notice.lastUpdateTime)
        }
        // A missing id leaves the table unchanged and answers null rather than the id.
        return if (db.update("notice", values, "notice_id = ?", arrayOf(notice.noticeID.toString())) > 0) notice.noticeID else null
    }

    /** The notices whose geo_tag_ids name the tag. */
    fun getNoticeList(geoTagId: Int): ArrayList<PP3NNoticeDBEntity> = getNoticeListByKey("geo_tag_ids", geoTagId)

    /** The notices whose JSON key holds the id, as a number or in an array. */
    fun getNoticeListByKey(key: String, id: Int): ArrayList<PP3NNoticeDBEntity> {
        val found = ArrayList<PP3NNoticeDBEntity>()
        db.query("notice", null, null, null, null, null, "notice_id ASC").use { cursor ->
            while (cursor.moveToNext()) {
                val notice = entity(cursor)
                // The JSONObject constructor throws JSONException for a row whose notice_data is
                // not a JSON object, and that ends the whole scan. An absent key gives null, which
                // falls to the else branch.
                val value = JSONObject(notice.noticeData).opt(key)
                // For id 7, both [3,7] and a bare 7 match. A bare 7.9 also matches, because toInt
                // truncates it. A string "7" matches inside an array, since optInt converts
                // numeric strings, but not as a bare value.
                val matches = when (value) {
                    is JSONArray -> (0 until value.length()).any { value.optInt(it, Int.MIN_VALUE) == id }
                    is Number -> value.toInt() == id
                    else -> false
                }
                if (matches) found += notice
            }
        }
        return found
    }

    /**
     * getColumnIndexOrThrow throws IllegalArgumentException for an absent column, so every query
     * feeding this must select all four columns; the callers here pass null, which selects all of
     * them.
     */
    private fun entity(cursor: Cursor) = PP3NNoticeDBEntity().apply {
        noticeID = cursor.getInt(cursor.getColumnIndexOrThrow("notice_id"))
        noticeData = cursor.getString(cursor.getColumnIndexOrThrow("notice_data"))
        noticeS3FilePath = cursor.getString(cursor.getColumnIndexOrThrow("notice_s3_file_path"))
        lastUpdateTime = cursor.getString(cursor.getColumnIndexOrThrow("last_update_time"))
    }
}

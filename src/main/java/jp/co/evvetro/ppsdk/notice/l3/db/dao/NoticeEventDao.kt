/*
 * Runs single statements on notice_event through a database the caller supplies; this class
 * neither opens nor closes it. Time filters compare created as text, so the since and time
 * arguments must use the same fixed-width pattern the writer uses, or the comparisons stop
 * following time order.
 */
package jp.co.evvetro.ppsdk.notice.l3.db.dao

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import jp.co.evvetro.ppsdk.notice.interfaces.PP3NNoticeEventDBEntity

/** Reads and writes the notice_event table. */
class NoticeEventDao(private val db: SQLiteDatabase) {
    /**
     * Answers the new row's _id, or -1 when SQLite rejects the insert. For example, a null action
     * or created violates NOT NULL.
     */
    fun insert(event: PP3NNoticeEventDBEntity): Long = db.insert("notice_event", null, ContentValues().apply {
        put("notice_id", event.noticeID)
        put("notice_action", event.noticeAction)
        put("created", event.created)
    })

    /** The newest event of the notice with this action created at or after since ("" for any time). */
    fun getNoticeEvent(noticeId: Int?, action: String?, since: String?): PP3NNoticeEventDBEntity? =
        db.query("notice_event", null, "notice_id = ? AND notice_action = ? AND created >= ?",
            arrayOf(noticeId.toString(), action ?: "", since ?: ""), null, null, "_id DESC", "1").use { cursor ->
            if (!cursor.moveToFirst()) return null
            // Ordering by _id DESC with limit 1 picks the match inserted last. A null noticeId
            // becomes the text "null", which matches no integer id.
            PP3NNoticeEventDBEntity().apply {
                id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"))
                noticeID = cursor.getInt(cursor.getColumnIndexOrThrow("notice_id"))
                noticeAction = cursor.getString(cursor.getColumnIndexOrThrow("notice_action"))
                created = cursor.getString(cursor.getColumnIndexOrThrow("created"))
            }
        }

    /**
     * toInt narrows the Long _id to Int, which wraps for ids above Int.MAX_VALUE.
     */
    fun getNoticeEventId(noticeId: Int?, action: String?, since: String?): Int? = getNoticeEvent(noticeId, action, since)?.id?.toInt()

    /** How many events of the action happened at or after since. */
    fun countSince(action: String, since: String): Int =
        db.rawQuery("SELECT COUNT(*) FROM notice_event WHERE notice_action = ? AND created >= ?", arrayOf(action, since)).use { cursor ->
            if (cursor.moveToFirst()) cursor.getInt(0) else 0
        }

    /**
     * The bound is strict less-than, so an event created exactly at time survives. countSince uses
     * at-or-after, so the two split the timeline without overlap.
     */
    fun deleteBefore(time: String): Int = db.delete("notice_event", "created < ?", arrayOf(time))
}

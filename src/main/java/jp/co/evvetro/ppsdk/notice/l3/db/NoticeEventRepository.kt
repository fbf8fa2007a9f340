/*
 * Records notice events in their own SQLite DB and answers time-window queries over them. Inserts,
 * counts and deletes go through write, which holds the companion LOCK, opens a fresh helper and
 * closes it afterwards; getNoticeEvent goes through a task object instead. Timestamps come from
 * timestamp, whose fixed-width UTC text makes the DAO's string comparisons agree with time order.
 */
package jp.co.evvetro.ppsdk.notice.l3.db

import android.content.Context
import jp.co.evvetro.ppsdk.notice.interfaces.PP3NNoticeEventDBEntity
import jp.co.evvetro.ppsdk.notice.l3.db.dao.NoticeEventDao
import jp.co.evvetro.ppsdk.notice.l3.db.helper.NoticeEventSqliteHelper
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/** What happened to the notices (pushed, clicked), kept with the time (UTC) it happened. */
class NoticeEventRepository(@JvmField val context: Context) {
    companion object {
        @JvmField
        val LOCK = Any()

        /**
         * A new formatter is built per call, since SimpleDateFormat is not thread-safe. Every
         * field is zero-padded, so the strings sort the same way as the times they stand for.
         */
        fun timestamp(date: Date): String =
            SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(date)
    }

    /**
     * The helper is closed in finally, so it closes even when block throws. block must not keep
     * the DAO or its database past its return.
     */
    private fun <T> write(block: (NoticeEventDao) -> T): T = synchronized(LOCK) {
        val helper = NoticeEventSqliteHelper.getHelper(context)
        try {
            block(NoticeEventDao(helper.writableDatabase))
        } finally {
            helper.close()
        }
    }

    /** Stores the event as of now; answers its id, or null when it was not stored. */
    fun registerNoticeEventData(event: PP3NNoticeEventDBEntity): Long? {
        event.created = timestamp(Date())
        // SQLiteDatabase.insert answers -1 on failure, and takeIf turns that into null.
        return write { it.insert(event) }.takeIf { it >= 0 }
    }

    fun getNoticeEvent(noticeId: Int, action: String, since: String): PP3NNoticeEventDBEntity? =
        GetNoticeEventTask(this, noticeId, action, since).execute() as PP3NNoticeEventDBEntity?

    fun countNoticeEventsSince(action: String, since: String): Int = write { it.countSince(action, since) }

    fun deleteNoticeEventDataBeforeTime(time: String): Int = write { it.deleteBefore(time) }
}

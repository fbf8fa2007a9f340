/*
 * Inserts or updates one notice record inside a transaction while holding the shared DbAccessor
 * lock. A row with the same notice id is updated through NoticeDao; otherwise a new row is
 * inserted with a UTC creation timestamp. On success the call returns the update result or the
 * notice id. It returns -1 when no helper exists or the write yields null, and in that case the
 * transaction is rolled back.
 */
package jp.co.evvetro.ppsdk.notice.storage.db

import jp.co.evvetro.ppsdk.notice.l3.db.DbAccessor
import jp.co.evvetro.ppsdk.notice.l3.db.DbOperation

import android.content.ContentValues
import jp.co.evvetro.ppsdk.notice.interfaces.PP3NNoticeDBEntity
import jp.co.evvetro.ppsdk.notice.l3.db.dao.NoticeDao
import jp.co.evvetro.ppsdk.notice.l3.db.helper.NoticeSqliteHelper
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class NoticeUpsertTask(val dbHolder: DbAccessor, val noticeData: PP3NNoticeDBEntity) : DbOperation() {

    override fun execute(): Any? {
        synchronized(DbAccessor.LOCK) {
            val dbHelper = NoticeSqliteHelper.getInstance(dbHolder.context) ?: return -1
            try {
                val db = dbHelper.writableDatabase
                db.beginTransaction()
                try {
                    // 既存レコードがあれば更新、なければ追加
                    val result: Any? = if (NoticeDao(db).findById(noticeId = noticeData.noticeID) != null) {
                        NoticeDao(db).update(noticeData)
                    } else {
                        val value = ContentValues()
                        // The created value is in UTC with millisecond precision (yyyy/MM/dd
                        // HH:mm:ss.SSS), regardless of the device's time zone and locale.
                        SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.let {
                            value.put("created", it.format(Date()))
                        }
                        value.put("notice_id", noticeData.noticeID)
                        value.put("notice_data", noticeData.noticeData)
                        value.put("notice_s3_file_path", noticeData.noticeS3FilePath)
                        value.put("last_update_time", noticeData.lastUpdateTime)

                        val insertResult = db.insert("notice", null, value)
                        // insert returns the new row id or -1 on failure, so any id of 0 or more
                        // counts as success; the notice id, not the row id, becomes the result.
                        if (-1L < insertResult) noticeData.noticeID else null
                    }
                    return if (result != null) {
                        // Only a non-null result marks the transaction successful; otherwise
                        // endTransaction in the finally block rolls back the write before -1 is
                        // returned.
                        db.setTransactionSuccessful()
                        result
                    } else {
                        -1
                    }
                } finally {
                    db.endTransaction()
                }
            } finally {
                dbHelper.close()
            }
        }
    }
}

/*
 * Deletes every notice row whose S3 file path equals the given string, holding the shared
 * DbAccessor lock and closing the helper afterwards.
 */
package jp.co.evvetro.ppsdk.notice.storage.db

import jp.co.evvetro.ppsdk.notice.l3.db.DbAccessor
import jp.co.evvetro.ppsdk.notice.l3.db.DbOperation

import android.database.DatabaseUtils
import jp.co.evvetro.ppsdk.notice.l3.db.helper.NoticeSqliteHelper

class NoticeDeleteByS3Path (val dbHolder: DbAccessor, val s3FilePath: String) : DbOperation() {

    override fun execute(): Any? {
        synchronized(DbAccessor.LOCK) {
            val dbHelper = NoticeSqliteHelper.getInstance(dbHolder.context) ?: return false
            try {
                val db = dbHelper.writableDatabase
                // sqlEscapeString wraps the path in quotes and doubles any embedded quote, so a'b
                // becomes 'a''b'.
                val sql = "DELETE FROM notice WHERE notice_s3_file_path = ${DatabaseUtils.sqlEscapeString(s3FilePath)};"
                db.compileStatement(sql).use {
                    it?.execute()
                }
                // True is returned even when no row matched; false comes only from a missing
                // helper.
                return true
            } finally {
                dbHelper.close()
            }
        }
    }
}

/*
 * Counts the rows in the notice table by running a full SELECT while holding the shared DbAccessor
 * lock, and closes the helper afterwards; it returns null when no helper is available.
 */
package jp.co.evvetro.ppsdk.notice.storage.db

import jp.co.evvetro.ppsdk.notice.l3.db.DbAccessor
import jp.co.evvetro.ppsdk.notice.l3.db.DbOperation

import jp.co.evvetro.ppsdk.notice.l3.db.helper.NoticeSqliteHelper

class NoticeCountQuery(val dbHolder: DbAccessor) : DbOperation() {

    override fun execute(): Any? {
        synchronized(DbAccessor.LOCK) {
            val dbHelper = NoticeSqliteHelper.getInstance(dbHolder.context) ?: return null
            try {
                val db = dbHelper.readableDatabase
                val sql = "SELECT * FROM notice;"
                // On an empty table moveToFirst is false and 0 is returned; otherwise the cursor's
                // row count is the result.
                db.rawQuery(sql, null).use { cursor ->
                    return if (cursor.moveToFirst()) cursor.count else 0
                }
            } finally {
                dbHelper.close()
            }
        }
    }
}

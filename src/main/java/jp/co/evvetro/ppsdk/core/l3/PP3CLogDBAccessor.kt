/*
 * Keeps logs in one SQLite table until they are sent or expire; each row gets an increasing _id
 * and a UTC created stamp. Senders page with getLogList, passing the last _id seen as afterId,
 * delete what went out by id, and drop old rows by time. Every method is synchronized on the
 * helper, so calls from different threads do not interleave.
 */
package jp.co.evvetro.ppsdk.core.l3

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import jp.co.evvetro.ppsdk.core.interfaces.PP3CLogDBAccessorIF
import jp.co.evvetro.ppsdk.core.interfaces.PP3CLogDBEntity
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/** The log DB: logs wait here until they are sent or expire. */
class PP3CLogDBAccessor(context: Context) : SQLiteOpenHelper(context, "ppsdk3_log.db", null, 1), PP3CLogDBAccessorIF {
    override fun onCreate(db: SQLiteDatabase) {
        // AUTOINCREMENT never reuses an _id after deletes, so afterId paging cannot meet an old id
        // again.
        db.execSQL("CREATE TABLE log (_id INTEGER PRIMARY KEY AUTOINCREMENT, log_type TEXT NOT NULL, " +
            "atomic INTEGER NOT NULL, log_data TEXT NOT NULL, created TEXT NOT NULL)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // A schema version change drops every stored log rather than migrating it.
        db.execSQL("DROP TABLE IF EXISTS log")
        onCreate(db)
    }

    @Synchronized
    override fun getLogList(atomic: Boolean?, afterId: Long?, limit: Int): ArrayList<PP3CLogDBEntity>? {
        val where = ArrayList<String>()
        val args = ArrayList<String>()
        if (atomic != null) {
            where += "atomic = ?"
            args += if (atomic) "1" else "0"
        }
        if (afterId != null) {
            where += "_id > ?"
            args += afterId.toString()
        }
        return try {
            // With no filter the selection is null and all rows match. Example: atomic=true,
            // afterId=10, limit=50 gives "atomic = ? AND _id > ?" with "1" and "10", the next 50
            // atomic rows.
            readableDatabase.query("log", null, where.joinToString(" AND ").ifEmpty { null }, args.toTypedArray(),
                null, null, "_id ASC", limit.toString()).use { cursor ->
                val logs = ArrayList<PP3CLogDBEntity>()
                while (cursor.moveToNext()) {
                    // Columns are read by index, matching the CREATE TABLE order because a null
                    // column list selects all of them.
                    logs += PP3CLogDBEntity(cursor.getLong(0), cursor.getString(1), cursor.getInt(2) == 1,
                        cursor.getString(3), cursor.getString(4))
                }
                logs
            }
        } catch (e: android.database.SQLException) {
            // Null rather than an empty list tells callers the read failed.
            null
        }
    }

    @Synchronized
    override fun deleteLogListByIDList(ids: ArrayList<Long>) {
        // Skips opening the database when there is nothing to delete.
        if (ids.isEmpty()) return
        writableDatabase.delete("log", "_id IN (" + ids.joinToString(",") { "?" } + ")", ids.map { it.toString() }.toTypedArray())
    }

    @Synchronized
    override fun deleteLogListBeforeTime(time: String) {
        // A text comparison works as a time comparison only because created is zero-padded and
        // UTC, so its text order is its time order.
        writableDatabase.delete("log", "created < ?", arrayOf(time))
    }

    @Synchronized
    override fun insert(logType: String, isAtomic: Boolean, logData: String): Long {
        val values = ContentValues().apply {
            put("log_type", logType)
            put("atomic", if (isAtomic) 1 else 0)
            put("log_data", logData)
            put("created", now())
        }
        return writableDatabase.insert("log", null, values)
    }

    /**
     * The same pattern deleteLogListBeforeTime expects; Locale.US keeps the digits ASCII.
     */
    private fun now(): String = SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS", Locale.US)
        .apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date())
}

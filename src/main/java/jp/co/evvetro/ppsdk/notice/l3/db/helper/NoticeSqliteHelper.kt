/*
 * Defines the notice table, keyed by the notice_id callers write rather than by an autoincrement.
 * As with the event DB, getHelper and getInstance build a new helper on every call.
 */
package jp.co.evvetro.ppsdk.notice.l3.db.helper

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/** The notice DB: the notices the data host gave. Each operation opens a helper and closes it. */
class NoticeSqliteHelper private constructor(context: Context) : SQLiteOpenHelper(context, "ppsdk3_notice.db", null, 1) {
    companion object INSTANCE {
        fun getHelper(context: Context): SQLiteOpenHelper = NoticeSqliteHelper(context)

        /**
         * This is another name for getHelper; each call still builds a new helper, not a shared
         * instance.
         */
        fun getInstance(context: Context): SQLiteOpenHelper = getHelper(context)
    }

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE notice (notice_id INTEGER PRIMARY KEY, notice_data TEXT NOT NULL, " +
            "notice_s3_file_path TEXT, last_update_time TEXT, created TEXT)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // An upgrade discards every stored notice; the notices return only when they are written
        // again.
        db.execSQL("DROP TABLE IF EXISTS notice")
        onCreate(db)
    }
}

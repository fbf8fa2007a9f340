/*
 * Creates the notice_event table at schema version 1. getHelper builds a new helper on every call,
 * and NoticeEventRepository closes it after each operation.
 */
package jp.co.evvetro.ppsdk.notice.l3.db.helper

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/** The notice event DB: what happened to each notice, and when. */
class NoticeEventSqliteHelper private constructor(context: Context) : SQLiteOpenHelper(context, "ppsdk3_notice_event.db", null, 1) {
    companion object INSTANCE {
        fun getHelper(context: Context): SQLiteOpenHelper = NoticeEventSqliteHelper(context)
    }

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE notice_event (_id INTEGER PRIMARY KEY AUTOINCREMENT, notice_id INTEGER NOT NULL, " +
            "notice_action TEXT NOT NULL, created TEXT NOT NULL)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Any version change drops the table, with every recorded event, before recreating it.
        db.execSQL("DROP TABLE IF EXISTS notice_event")
        onCreate(db)
    }
}

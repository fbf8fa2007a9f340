package jp.co.evvetro.ppsdk.geo.storage.db.helper

import android.content.Context
import android.database.sqlite.SQLiteOpenHelper

/** The geo DB's file and version. */
abstract class BaseDatabaseHelper(context: Context) : SQLiteOpenHelper(context, "ppsdk3_geo.db", null, 2)

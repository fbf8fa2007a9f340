package jp.co.evvetro.ppsdk.geo.storage.db

import android.database.sqlite.SQLiteDatabase
import jp.co.evvetro.ppsdk.geo.storage.db.helper.GeoDatabaseHelper

/** One unit of work on the geo DB; execute answers its result. */
abstract class GeoDbOperation {
    abstract fun execute(): Any?

    /** Runs block on the geo DB under the accessor's lock, in a transaction when it writes. */
    internal fun <T> withDb(accessor: GeoDbAccessor, write: Boolean, block: (SQLiteDatabase) -> T): T = synchronized(GeoDbAccessor.LOCK) {
        val helper = GeoDatabaseHelper.getHelper(accessor.context)
        try {
            val db = if (write) helper.writableDatabase else helper.readableDatabase
            if (!write) return block(db)
            db.beginTransaction()
            try {
                block(db).also { db.setTransactionSuccessful() }
            } finally {
                db.endTransaction()
            }
        } finally {
            helper.close()
        }
    }
}

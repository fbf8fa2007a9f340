/*
 * Builds and maintains the SQLite schema for the geo store. onCreate makes seven tables and their
 * indexes on a fresh database, onUpgrade adds the update_flag column when moving from version 1 to
 * 2, and onDowngrade drops all seven tables and calls onCreate again, so a downgrade discards
 * every stored row.
 */
package jp.co.evvetro.ppsdk.geo.storage.db.helper

import android.content.Context
import android.database.sqlite.SQLiteDatabase

/**
 * データベースヘルパークラス
 *
 */
class GeoDatabaseHelper(context: Context) : BaseDatabaseHelper(context) {

    /**
     * Both factory methods build a new GeoDatabaseHelper on every call; nothing is cached in this
     * companion.
     */
    companion object INSTANCE {
        fun getHelper(context: Context): GeoDatabaseHelper = GeoDatabaseHelper(context)

        fun getInstance(context: Context): GeoDatabaseHelper = getHelper(context)
    }

    override fun onCreate(db: SQLiteDatabase) {
        // geo_id is the primary key, so geo_data holds at most one row per geo_id.
        db.execSQL("CREATE TABLE geo_data ( created TEXT NOT NULL, geo_id INTEGER PRIMARY KEY UNIQUE NOT NULL, geo_data TEXT NOT NULL  ); ")
        // On a fresh install update_flag is NOT NULL with no default, so inserts must supply it;
        // only the upgrade path adds it with DEFAULT 0.
        db.execSQL("CREATE TABLE geo_s3file_path ( _id INTEGER PRIMARY KEY AUTOINCREMENT, created TEXT NOT NULL, geo_s3_file_path TEXT NOT NULL, last_update_time TEXT NOT NULL, geo_mesh TEXT NOT NULL, update_flag INTEGER NOT NULL ); ")
        // Both id columns here are declared TEXT, so SQLite stores numeric ids in them as text.
        db.execSQL("CREATE TABLE geo_data_and_s3file ( _id INTEGER PRIMARY KEY AUTOINCREMENT, created TEXT NOT NULL, geo_s3_file_path_id TEXT NOT NULL, geo_id TEXT NOT NULL  ); ")
        db.execSQL("CREATE TABLE geo_tag_data ( created TEXT NOT NULL, geo_tag_id INTEGER PRIMARY KEY UNIQUE NOT NULL, geo_tag_name TEXT NOT NULL  ); ")
        db.execSQL("CREATE TABLE geo_tag_data_and_geo_data ( _id INTEGER PRIMARY KEY AUTOINCREMENT, created TEXT NOT NULL, geo_tag_id INTEGER NOT NULL, geo_id INTEGER NOT NULL  ); ")
        // inside_push_id is the only column of this table that may be NULL.
        db.execSQL("CREATE TABLE geo_tag_data_and_notice_data ( _id INTEGER PRIMARY KEY AUTOINCREMENT, created TEXT NOT NULL, geo_tag_id INTEGER NOT NULL, notice_id INTEGER NOT NULL, event TEXT NOT NULL, inside_push_id INTEGER ); ")
        // Only created and geo_id are required; the state and all time columns may be NULL.
        db.execSQL("CREATE TABLE geo_state ( created TEXT NOT NULL, geo_id INTEGER PRIMARY KEY NOT NULL,geo_state TEXT, geo_at_time TEXT, geo_left_time TEXT, geo_inside_time TEXT, geo_regist_time TEXT, geo_remove_time TEXT  ); ")

        // In SQLite, dropping a table also drops its indexes, which is why onDowngrade can call
        // onCreate again without index name clashes.
        db.execSQL("create index geoIDindex on geo_data ( geo_id ); ")
        db.execSQL("create index geoS3FilePathindex on geo_s3file_path ( geo_s3_file_path ); ")
        db.execSQL("create index geoMeshindex on geo_s3file_path ( geo_mesh ); ")
        db.execSQL("create index geoS3FilePathIDindex on geo_data_and_s3file ( geo_s3_file_path_id ); ")
        db.execSQL("create index geoDataAndS3FileGeoIDindex on geo_data_and_s3file ( geo_id ); ")
        db.execSQL("create index geoTagDataGeoTagIDindex on geo_tag_data ( geo_tag_id ); ")
        db.execSQL("create index geoTagDataAndGeoDataGeoTagIDindex on geo_tag_data_and_geo_data ( geo_tag_id ); ")
        db.execSQL("create index geoTagDataAndGeoDataTagIDindex on geo_tag_data_and_geo_data ( geo_id ); ")
        db.execSQL("create index geoTagDataAndNoticeDataGeoTagIDindex on geo_tag_data_and_notice_data ( geo_tag_id ); ")
        db.execSQL("create index geoTagDataAndNoticeDataInsidePushIDindex on geo_tag_data_and_notice_data ( inside_push_id ); ")
        db.execSQL("create index geoStateCreatedindex on geo_state ( created ); ")
        db.execSQL("create index geoStateGeoIDindex on geo_state ( geo_id ); ")

    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Only the step from 1 to 2 is handled; for example, oldVersion 2 with newVersion 3
        // matches no branch and leaves the schema unchanged.
        when(oldVersion){
            1 -> {
                if(newVersion == 2){
                    // 差分処理追加
                    db.execSQL("ALTER TABLE geo_s3file_path ADD update_flag INTEGER NOT NULL DEFAULT 0")
                }
            }
        }
    }

    /**
     * ダウングレード時にテーブル削除しcreateを呼び出す
     */
    override fun onDowngrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // IF EXISTS lets this run even when a table is already missing.
        db.execSQL("DROP TABLE IF EXISTS geo_data")
        db.execSQL("DROP TABLE IF EXISTS geo_s3file_path")
        db.execSQL("DROP TABLE IF EXISTS geo_data_and_s3file")
        db.execSQL("DROP TABLE IF EXISTS geo_tag_data")
        db.execSQL("DROP TABLE IF EXISTS geo_tag_data_and_geo_data")
        db.execSQL("DROP TABLE IF EXISTS geo_tag_data_and_notice_data")
        db.execSQL("DROP TABLE IF EXISTS geo_state")

        // Recreates the current schema on the now empty database.
        onCreate(db)
    }
}

/*
 * Each task wraps one geo DB read or change as a GeoDbOperation whose execute runs its body
 * through withDb. withDb holds GeoDbAccessor.LOCK and opens the helper for the call. For writes it
 * wraps the body in a transaction that commits only if the body returns; a thrown error rolls the
 * writes back. Reads return DAO results such as lists, counts or entities. State deletions answer
 * true once they return, however many rows went.
 */
package jp.co.evvetro.ppsdk.geo.storage.db

import jp.co.evvetro.ppsdk.geo.interfaces.PP3GGeoS3FilePathDBEntity
import jp.co.evvetro.ppsdk.geo.l3.db.dao.GeoDataDao
import jp.co.evvetro.ppsdk.geo.l3.db.dao.GeoNoticeDao
import jp.co.evvetro.ppsdk.geo.l3.db.dao.GeoStateDao
import jp.co.evvetro.ppsdk.geo.l3.db.dao.S3FilePathDao
import org.json.JSONObject

internal class DeleteGeoDataByS3FilePathTask(private val accessor: GeoDbAccessor, private val path: String) : GeoDbOperation() {
    /**
     * The file row and its related data are removed in one transaction, so a failure part-way
     * leaves both in place.
     */
    override fun execute() = withDb(accessor, true) { accessor.deleteS3FilePathAndRelatedData(it, path) }
}

internal class RegisterGeoS3FilePathTask(private val accessor: GeoDbAccessor, private val file: PP3GGeoS3FilePathDBEntity) : GeoDbOperation() {
    /**
     * Answers upsert's Boolean: true when the row was updated or inserted.
     */
    override fun execute() = withDb(accessor, true) { S3FilePathDao(it).upsert(file) }
}

/** Up to max rows of a geo table, each as JSON. */
internal class GetGeoDataListTask(private val accessor: GeoDbAccessor, private val table: String, private val max: Int) : GeoDbOperation() {
    override fun execute() = withDb(accessor, false) { db ->
        db.rawQuery("SELECT * FROM $table LIMIT ?", arrayOf(max.toString())).use { cursor ->
            ArrayList<JSONObject>().apply {
                // Every column is read as a string, so numbers come back as text. Null columns are
                // left out of the JSON object.
                while (cursor.moveToNext()) add(JSONObject().apply { cursor.columnNames.forEachIndexed { i, name -> put(name, cursor.getString(i)) } })
            }
        }
    }
}

internal class CountGeoDataTask(private val accessor: GeoDbAccessor, private val table: String) : GeoDbOperation() {
    override fun execute() = withDb(accessor, false) { db ->
        db.rawQuery("SELECT COUNT(*) FROM $table", null).use { if (it.moveToFirst()) it.getInt(0) else 0 }
    }
}

internal class DeleteUnnecessaryOutStateTask(private val accessor: GeoDbAccessor, private val time: String) : GeoDbOperation() {
    /**
     * Deletes only states marked "left" whose geo_left_time is earlier than time.
     */
    override fun execute() = withDb(accessor, true) { GeoStateDao(it).deleteLeftBefore(time); true }
}

internal class DeleteGeoStateByGeoIdListTask(private val accessor: GeoDbAccessor, private val geoIds: ArrayList<*>) : GeoDbOperation() {
    /**
     * An empty id list deletes nothing and still answers true.
     */
    override fun execute() = withDb(accessor, true) { GeoStateDao(it).deleteByGeoIds(geoIds); true }
}

internal class DeleteGeoStateBeforeTimeTask(private val accessor: GeoDbAccessor, private val time: String) : GeoDbOperation() {
    /**
     * Removes states whose created stamp is earlier than time, whatever their state.
     */
    override fun execute() = withDb(accessor, true) { GeoStateDao(it).deleteBefore(time); true }
}

internal class GetGeoStateListByGeoTagIdTask(private val accessor: GeoDbAccessor, private val geoTagId: Int) : GeoDbOperation() {
    override fun execute() = withDb(accessor, false) { GeoStateDao(it).getGeoStateListByGeoTagId(geoTagId) }
}

internal class GetGeoStateDataListByGeoIdListTask(private val accessor: GeoDbAccessor, private val geoIds: ArrayList<*>) : GeoDbOperation() {
    /**
     * States of the given areas; an empty list gives an empty result.
     */
    override fun execute() = withDb(accessor, false) { GeoStateDao(it).getGeoStateList(geoIds) }
}

internal class GetGeoDataListByInsidePushIdTask(private val accessor: GeoDbAccessor, private val pushId: Int) : GeoDbOperation() {
    /**
     * Areas whose tags carry a notice for this inside push, each area once.
     */
    override fun execute() = withDb(accessor, false) { GeoDataDao(it).findByInsidePushId(pushId) }
}

internal class GetGeoDataListByGeoIdListTask(private val accessor: GeoDbAccessor, private val geoIds: ArrayList<*>) : GeoDbOperation() {
    override fun execute() = withDb(accessor, false) { GeoDataDao(it).findByIds(geoIds) }
}

internal class GetGeoDataListByMeshListTask(
    private val accessor: GeoDbAccessor,
    private val meshes: ArrayList<*>,
    private val archive: Int?,
    private val geoIdField: Int?
) : GeoDbOperation() {
    /**
     * archive and geoIdField are passed through as given; null leaves that condition out.
     */
    override fun execute() = withDb(accessor, false) { GeoDataDao(it).findByMeshList(meshes, archive, geoIdField) }
}

internal class GetGeoS3FilePathDataListTask(private val accessor: GeoDbAccessor, private val mesh: String?, private val count: Int) : GeoDbOperation() {
    /**
     * A null mesh lists files of every mesh, at most count rows in _id order.
     */
    override fun execute() = withDb(accessor, false) { S3FilePathDao(it).getList(mesh, count) }
}

internal class GetGeoTagDataAndNoticeDataListTask(private val accessor: GeoDbAccessor, private val geoTagId: Int) : GeoDbOperation() {
    /**
     * Every notice of the tag as JSON, in insertion order.
     */
    override fun execute() = withDb(accessor, false) { GeoNoticeDao(it).noticesOfTag(geoTagId) }
}

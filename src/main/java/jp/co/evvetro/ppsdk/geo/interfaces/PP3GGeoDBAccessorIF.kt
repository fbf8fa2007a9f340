/*
 * Declares the geo DB operations with untyped results (Any?, ArrayList<*>), so each caller casts
 * to the element type it expects, as PP3GGeoDetectManager does with JSONObject rows, JSON strings
 * and PP3GGeoStateDBEntity lists.
 */
package jp.co.evvetro.ppsdk.geo.interfaces

/** The geo DB: areas, tags and their notices from the data files, and the device's state per area. */
interface PP3GGeoDBAccessorIF {
    fun registerGeoDBData(geoListData: String, s3GeoFilePath: String, lastUpdateTime: String): Boolean
    fun deleteGeoDBDataByGeoS3FilePath(geoS3FilePath: String): Boolean
    fun registerOrUpdateGeoS3FilePath(entity: PP3GGeoS3FilePathDBEntity): Boolean
    /**
     * PP3GGeoDetectManager reads the "geo_state" table through this, casting the result to a list
     * of JSONObject rows.
     */
    fun getGeoDataList(_requestMaxCount: Int, tableName: String): Any?
    fun deleteGeoStateDataUnnecessaryOutState(time: String): Boolean
    fun deleteGeoStateDataByGeoIDList(geoIDList: ArrayList<*>): Boolean
    fun deleteGeoStateDataBeforeTime(time: String): Boolean
    /**
     * PP3GGeoDetectManager passes the area's stored entity when it has one, else a new one with
     * only geoID set.
     */
    fun registerGeoStateData(geoStateData: PP3GGeoStateDBEntity): Int
    fun getGeoStateListByGeoTagId(_pushId: Int): ArrayList<*>?
    fun getGeoDataListByInsidePushId(_pushId: Int): ArrayList<*>?
    fun getGeoDataListByGeoIDList(geoIDList: ArrayList<*>): ArrayList<*>?
    fun getGeoStateDataListByGeoIDList(geoIDList: ArrayList<*>): ArrayList<*>?
    fun getGeoS3FilePathDataList(_mesh: String?, _geoDataCount: Int): ArrayList<*>?
    fun getS3FilePathListByMeshList(meshList: ArrayList<*>, _isHighLevel: Boolean): ArrayList<*>?
    fun getGeoTagDataListByGeoTagId(_geoTagID: Int): PP3GGeoTagDataDBEntity?
    fun getGeoTagDataAndNoticeDataListByGeoTagId(_geoTagID: Int): ArrayList<*>?
    fun getGeoDataListByMeshList(meshList: ArrayList<*>, _geoIdField: Int?, _archive: Int?): ArrayList<*>?
    fun countGeoDBData(tableName: String): Int?
}

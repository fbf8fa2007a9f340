/*
 * Gives the geo SQLite storage its accessor. Most public methods build a task object from this
 * accessor and their arguments, call execute(), and cast the untyped result to Boolean, Int, a
 * list or an entity. Failed Boolean and Int casts fall back to false or -1. Only registerGeoDBData
 * and deleteGeoDBDataByGeoS3FilePath hold the shared LOCK, so those two writes run one at a time.
 * deleteS3FilePathAndRelatedData works on a database the caller has already opened; it deletes a
 * path row and its link rows, then geo and tag rows that no other link still uses.
 */
package jp.co.evvetro.ppsdk.geo.storage.db

import android.content.Context
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import jp.co.evvetro.ppsdk.geo.interfaces.PP3GGeoDBAccessorIF
import jp.co.evvetro.ppsdk.geo.interfaces.PP3GGeoDataAndS3FileDBEntity
import jp.co.evvetro.ppsdk.geo.interfaces.PP3GGeoS3FilePathDBEntity
import jp.co.evvetro.ppsdk.geo.interfaces.PP3GGeoStateDBEntity
import jp.co.evvetro.ppsdk.geo.interfaces.PP3GGeoTagDataDBEntity
import jp.co.evvetro.ppsdk.geo.l3.db.dao.GeoTagDataDao
import jp.co.evvetro.ppsdk.geo.l3.db.dao.S3FilePathDao

/** ジオ・位置情報DB操作クラス. */
internal class GeoDbAccessor(@JvmField val context: Context) : PP3GGeoDBAccessorIF{

    /**
     * The lock lives in the companion object, so it is one object for the whole process and
     * serializes calls across every GeoDbAccessor instance, not just within one.
     */
    companion object {
        @JvmField
        val LOCK = Object() // ロックオブジェクト
    }

    /**
     * ジオ情報を保存する.
     * @param geoListData ジオ情報ファイル群のデータ
     * @param s3GeoFilePath S3のジオ情報データファイルパス
     * @param lastUpdateTime 最終更新時刻
     * @return ジオ情報: 登録された場合 True
     */
    override fun registerGeoDBData(geoListData: String, s3GeoFilePath: String, lastUpdateTime: String): Boolean{
        synchronized(LOCK) {
            val task = GeoDataSaveTask(this, s3GeoFilePath, geoListData, lastUpdateTime)
            // The safe cast turns a null or non-Boolean task result into false, so callers cannot
            // tell "not registered" from an unexpected result type.
            return task.execute() as? Boolean ?: false
        }
    }

    /**
     * 指定されたS3ファイルパスに一致するジオエリア情報を削除する.
     * @param geoS3FilePath 削除対象のS3ファイルパス
     * @return 成否: 処理成功した場合 True を返す. 失敗した場合は False を返す.
     */
    override fun deleteGeoDBDataByGeoS3FilePath(geoS3FilePath: String): Boolean {
        synchronized(LOCK) {
            val task = DeleteGeoDataByS3FilePathTask(this, geoS3FilePath)
            return task.execute() as? Boolean ?: false
        }
    }

    /**
     * ジオ情報ファイルパス情報を登録または更新する.
     * @param entity ジオ情報ファイルパス情報
     * @return 成否: 処理成功した場合 True を返す. 失敗した場合は False を返す.
     */
   override fun registerOrUpdateGeoS3FilePath(entity: PP3GGeoS3FilePathDBEntity): Boolean {
        // The mesh is filled in only when the caller left it empty, and this writes to the
        // caller's entity before the task runs; unlike the two locked writes above, this path does
        // not take LOCK.
        if (entity.geoMesh.isEmpty()) {
            val paths = entity.geoS3FilePath.split("/")
            entity.geoMesh =
                if (paths.size > 4) paths[4] else ""
        }
        val task = RegisterGeoS3FilePathTask(this, entity)
        return task.execute() as? Boolean ?: false
    }

    /**
     * S3ファイルパスより取得したメッシュ番号を抽出する.
     * @param _s3FilePath S3ファイルパス
     */
    internal fun extractGeoMesh(_s3FilePath: String): String {
        // The mesh is the fifth "/"-separated segment; for "/a/b/c/m/f.json" the split gives ["",
        // "a", "b", "c", "m", "f.json"], so the leading slash counts as a segment and the result
        // is "m", while "a/b/c/m" (four segments) gives "".
        val filePaths = _s3FilePath.split("/")
        return if (filePaths.size > 4) filePaths[4] else ""
    }

    /**
     * ジオデータ一覧を取得する.
     * @param tableName テーブル名
     * @return ジオデータ一覧
     */
    override fun getGeoDataList(_requestMaxCount: Int, tableName: String): Any? {
        // The task result is returned uncast; note that the task constructor takes the table name
        // before the count, the reverse of this method's parameter order.
        val task = GetGeoDataListTask(this, tableName, _requestMaxCount)
        return task.execute()
    }

    /**
     * S3ファイルパス文字列とそれに紐づくジオ情報、及び紐付け情報を削除する.
     * @param _db DBインスタンス.
     * @param _geoS3FilePath ジオ情報が紐ついたS3ファイルパス文字列
     * @return 削除処理の成否: 削除成功は True、失敗は False を返す.
     */
    internal fun deleteS3FilePathAndRelatedData(_db: SQLiteDatabase, _geoS3FilePath: String): Boolean{
        // ファイルパスに一致するファイルパスIDを取得
        // 対象のIDより、紐づくジオIDを取得
        // 削除するファイルパスIDが含まれるジオデータ&S3ファイルパスデータを削除
        // 削除すべき、ジオIDでジオデータ&S3ファイルパスデータに紐付けのない残ってる場合、削除対象を選別する
        // ジオデータを削除する
        // ジオタグデータ&ジオデータのレコードから削除対象ジオIDを含むタグIDリスト
        // ジオタグデータ&ジオデータを削除する.
        // ジオタグデータ&ジオデータのレコードから削除対象ジオIDを含むタグIDリストで更にフィルタ
        // 残っている場合、削除対象から除く.
        // ジオタグデータを削除する.
        // ジオタグデータ&通知データを削除する.

        // ファイルパスに一致するファイルパスIDを取得
        val _geoS3FilePathDataDao = S3FilePathDao(_db)
        // The whole cascade below runs on the caller's database handle and starts no transaction
        // of its own.
        val _selectedGeoS3FilePathDBEntityFromDb = _geoS3FilePathDataDao.getByGeoS3FilePath(_geoS3FilePath)

        // An unknown path ends the method with false before anything is deleted.
        if (_selectedGeoS3FilePathDBEntityFromDb == null) {
            return false
        }

        // The row id is kept before the path row is deleted, because the link-table query and
        // delete below are keyed by this id rather than by the path string.
        val _deleteGeoS3FilePathId = _selectedGeoS3FilePathDBEntityFromDb.id
        // ファイルパステーブルより削除
        _db.compileStatement("DELETE FROM geo_s3file_path WHERE geo_s3_file_path = " +
            DatabaseUtils.sqlEscapeString(_geoS3FilePath) + ";").use {
            it.execute()
        }

        // 対象のIDより、紐づくジオデータ&S3ファイルパスデータを取得
        var geoDataAndS3FileDBEntityList: ArrayList<PP3GGeoDataAndS3FileDBEntity>? = ArrayList()
        // The id is a Long taken from the database, so concatenating it into the SQL cannot inject
        // text; the path string above is quoted with sqlEscapeString for the same reason.
        val cursor = _db.rawQuery("SELECT * FROM geo_data_and_s3file WHERE geo_s3_file_path_id = " + _deleteGeoS3FilePathId + ";", null)
        cursor.use { _cursor ->
            if (_cursor.moveToFirst()) {
                val count = _cursor.count
                if (count == 0) {
                    geoDataAndS3FileDBEntityList = null
                } else {
                    // Reads exactly count rows, advancing the cursor after each one, so every link
                    // row for this path becomes one entity.
                    repeat(count) {
                        val geoDataAndS3FileDBEntity = PP3GGeoDataAndS3FileDBEntity()
                        geoDataAndS3FileDBEntity.id =
                            _cursor.getLong(_cursor.getColumnIndex("_id"))
                        geoDataAndS3FileDBEntity.created =
                            _cursor.getString(_cursor.getColumnIndex("created"))
                        geoDataAndS3FileDBEntity.geoS3FilePathID =
                            _cursor.getLong(_cursor.getColumnIndex("geo_s3_file_path_id"))
                        geoDataAndS3FileDBEntity.geoID =
                            _cursor.getInt(_cursor.getColumnIndex("geo_id"))
                        geoDataAndS3FileDBEntityList?.add(geoDataAndS3FileDBEntity)
                        _cursor.moveToNext()
                    }
                }
            }
        }

        // 取得できなかった場合、処理終了
        val _targetGeoDataAndS3FileDBEntityList = geoDataAndS3FileDBEntityList ?: return false

        // 削除対象となるジオIDを取得
        val _deleteGeoIDList:ArrayList<Int> = _targetGeoDataAndS3FileDBEntityList.map {
            it.geoID
        } as ArrayList<Int>
        // ジオデータ&S3ファイルパスデータを削除.
        _db.compileStatement("DELETE FROM geo_data_and_s3file WHERE geo_s3_file_path_id IN(" + _deleteGeoS3FilePathId + ");").use {
            // The link rows must go before the next query, so that any geo ID found still linked
            // belongs to some other S3 path.
            it.execute()
        }


        // 削除用のジオIDを、実際のジオID登録状況から確認し、登録が無い削除すべきジオIDを選別する.
        val _geoIDListWhereInStr = _deleteGeoIDList.toString().replace("[", "").replace("]", "")
        // The geo ID list's toString, e.g. "[3, 7]", is stripped to "3, 7" for the IN clause; an
        // empty list gives "IN()", which SQLite accepts and matches no rows.
        val _registedStillGeoIDList:ArrayList<Int> = ArrayList()
        val _tempGeoIdStillRegistedList = _db.rawQuery("SELECT geo_id FROM geo_data_and_s3file WHERE geo_id IN(" + _geoIDListWhereInStr + ");", null)
        _tempGeoIdStillRegistedList.use {_cursor ->
            if (_cursor.moveToFirst()) {
               do {
                   _registedStillGeoIDList.add(_cursor.getInt(_cursor.getColumnIndex("geo_id")))
                   _cursor.moveToNext()
               } while (!_cursor.isAfterLast)
            }
        }
        // 取得した結果より、ジオデータを削除.
        val _deleteGeoIDListWithoutListExists = _deleteGeoIDList.filter {
            // Worked case: the deleted path linked geo IDs [3, 7] and another path still links 7,
            // so the still-registered list is [7] and only geo_data row 3 is deleted.
            !_registedStillGeoIDList.contains(it)
        }
        // If every geo ID is still used by another path, the method returns true here and leaves
        // all tag tables untouched.
        if (_deleteGeoIDListWithoutListExists.isNotEmpty()) {
            _db.compileStatement("DELETE FROM geo_data WHERE geo_id IN(" + _deleteGeoIDListWithoutListExists.toString().replace("[", "").replace("]", "") + ");").use { it.execute() }
        }
        else {
            // 削除するジオIDが無い場合、終了.
            return true
        }

        // ジオタグ&ジオデータに選別したジオIDから、それに紐づくジオタグIDを取得.
        val _deleteGeoTagIDList: ArrayList<Int> = ArrayList()
        // Tag IDs are gathered before the geo_tag_data_and_geo_data delete below, since that
        // delete removes the very rows they are read from. A tag linked to several deleted geo IDs
        // is added more than once, which the IN clauses tolerate.
        _deleteGeoIDListWithoutListExists.forEach {
            val _tempDeleteGeoTagIDList = GeoTagDataDao(_db).getGeoTagDataAndGeoDataList(it, null)
            if (!_tempDeleteGeoTagIDList.isNullOrEmpty()) {
                _tempDeleteGeoTagIDList.forEach {
                    _deleteGeoTagIDList.add(it.geoTagID)
                }
            }
        }

        // ジオタグデータ&ジオデータを削除
        _db.compileStatement("DELETE FROM geo_tag_data_and_geo_data WHERE geo_id IN(" + _deleteGeoIDListWithoutListExists.toString().replace("[", "").replace("]", "") + ");").use { it.execute() }

        // 削除後もジオタグデータ&ジオデータに残っているタグIDを取得
        val _registedStillGeoTagIDList: ArrayList<Int> = ArrayList()
        // After the delete above, any row still found links the tag to a geo ID outside the
        // deleted set, so that tag must survive. An empty tag list gives "IN()" and selects
        // nothing.
        val _registedTagIDAndGeoDataList = _db.rawQuery("SELECT geo_tag_id FROM geo_tag_data_and_geo_data WHERE geo_tag_id IN(" + _deleteGeoTagIDList.toString().replace("[", "").replace("]", "") + ");", null)
        _registedTagIDAndGeoDataList.use {_cursor ->
            if (_cursor.moveToFirst()) {
                do {
                    _registedStillGeoTagIDList.add(_cursor.getInt(_cursor.getColumnIndex("geo_tag_id")))
                    _cursor.moveToNext()
                } while (!_cursor.isAfterLast)
            }
        }
        // ジオタグデータを削除するタグIDに限定
        val _deleteGeoTagIDListWithoutListExists = _deleteGeoTagIDList.filter {
            !_registedStillGeoTagIDList.contains(it)
        }
        // The tag rows and their notice links are removed only for tags that no remaining geo row
        // references.
        if (_deleteGeoTagIDListWithoutListExists.isNotEmpty()) {
            // ジオタグデータを削除
            _db.compileStatement("DELETE FROM geo_tag_data WHERE geo_tag_id IN(" + _deleteGeoTagIDListWithoutListExists.toString().replace("[", "").replace("]", "") + ");").use { it.execute() }
            // ジオタグデータ＆通知データを削除
            _db.compileStatement("DELETE FROM geo_tag_data_and_notice_data WHERE geo_tag_id IN(" + _deleteGeoTagIDListWithoutListExists.toString().replace("[", "").replace("]", "") + ");").use { it.execute() }
        }
        // true is returned whether or not any tag rows were removed.
        return true
    }

    /**
     * 不要なOUT状態のジオ領域情報を削除する.
     * @param time 時刻
     * @return 実行結果.  True: 実行成功 False: 実行失敗
     */
    override fun deleteGeoStateDataUnnecessaryOutState(time: String): Boolean {
        // Unlike the two locked writes, this delete and the state tasks below run without LOCK.
        val task = DeleteUnnecessaryOutStateTask(this, time)
        return task.execute() as? Boolean ?: false
    }

    /**
     * ジオ領域IDリストに該当するジオ領域情報を削除する.
     * @param geoIDList ジオ領域IDリスト
     * @return 実行結果.  True: 実行成功 False: 実行失敗.
     */
    override fun deleteGeoStateDataByGeoIDList(geoIDList: ArrayList<*>): Boolean {
        val task = DeleteGeoStateByGeoIdListTask(this, geoIDList)
        return task.execute() as? Boolean ?: false
    }

    /**
     * 指定時刻より前のジオ領域情報を削除する.
     * @param time 時刻
     * @return 実行結果.  True: 実行成功 False: 実行失敗
     */
   override fun deleteGeoStateDataBeforeTime(time: String): Boolean {
        val task = DeleteGeoStateBeforeTimeTask(this, time)
        return task.execute() as? Boolean ?: false
    }

    /**
     * ジオ領域情報を登録する.
     * @param geoStateData 登録するジオ領域情報
     * @return 登録結果. 失敗した場合は -1
     */
    override fun registerGeoStateData(geoStateData: PP3GGeoStateDBEntity): Int {
        val task = RegisterGeoStateDataTask(this, geoStateData)
        // -1 marks failure whenever the task result is not an Int.
        return task.execute() as? Int ?: -1
    }

    /**
     * ジオタグIDに紐づくジオ領域情報一覧を取得する.
     * @param _pushId ジオタグID
     * @return ジオ領域情報一覧
     */
    override fun getGeoStateListByGeoTagId(_pushId: Int): ArrayList<*>? {
        val task = GetGeoStateListByGeoTagIdTask(this, _pushId)
        // This is a checked cast: null passes through, but a non-null result that is not an
        // ArrayList throws ClassCastException instead of returning null.
        return task.execute() as ArrayList<*>?
    }

    /**
     * 通知IDに紐づくジオ領域情報一覧を取得する.
     * @param _pushId pushId
     * @return ジオ領域情報一覧
     */
    override fun getGeoDataListByInsidePushId(_pushId: Int): ArrayList<*>? {
        val task = GetGeoDataListByInsidePushIdTask(this, _pushId)
        // Same cast rule as above: a null result passes through and any non-list result throws.
        return task.execute() as ArrayList<*>?
    }


    /**
     * ジオ領域IDリストから、該当するジオデータを取得する.
     * @param geoIDList ジオ領域IDリスト
     * @return ジオデータ一覧
     */
    override fun getGeoDataListByGeoIDList(geoIDList: ArrayList<*>): ArrayList<*>? {
        val task = GetGeoDataListByGeoIdListTask(this, geoIDList)
        // The ID list's element type is not checked here, because the parameter is ArrayList<*>
        // and is handed to the task unchanged.
        return task.execute() as ArrayList<*>?
    }


    /**
     * ジオ領域状態一覧を取得する.
     * @param geoIDList ジオ領域IDリスト
     * @return ジオ領域状態一覧
     */
    override fun getGeoStateDataListByGeoIDList(geoIDList: ArrayList<*>): ArrayList<*>? {
        val task = GetGeoStateDataListByGeoIdListTask(this, geoIDList)
        // Returns null only when the task yields null; any other non-list result throws at the
        // cast.
        return task.execute() as ArrayList<*>?
    }

    /**
     * ジオS3ファイルパスデータ一覧を取得する.
     */
    override fun getGeoS3FilePathDataList(_mesh: String?, _geoDataCount: Int): ArrayList<*>? {
        // A null mesh is forwarded to the task unchanged.
        val task = GetGeoS3FilePathDataListTask(this, _mesh, _geoDataCount)
        return task.execute() as ArrayList<*>?
    }

    /**
     * メッシュ一覧に該当するS3ファイルパス情報一覧を取得する.
     * @param meshList メッシュ一覧
     * @return S3ファイルパスデータ一覧
     */
    override fun getS3FilePathListByMeshList(meshList: ArrayList<*>, _isHighLevel: Boolean): ArrayList<*>? {
        // The high-level flag is forwarded as the task's third argument.
        val task = GetS3FilePathListByMeshListTask(this, meshList, _isHighLevel)
        return task.execute() as ArrayList<*>?
    }

    /**
     * ジオタグIDに該当するジオタグデータを取得する.
     * @param _geoTagID ジオタグID
     * @return ジオタグデータ
     */
    override fun getGeoTagDataListByGeoTagId(_geoTagID: Int): PP3GGeoTagDataDBEntity?{
        val task = GetGeoTagDataListTask(this, _geoTagID)
        // A null result is passed through, while a result of any other type throws at the cast.
        return task.execute() as PP3GGeoTagDataDBEntity?
    }

    /**
     * ジオタグIDに紐づくジオタグデータ&通知データ一覧を取得する.
     * @param _geoTagID ジオタグID
     * @return ジオタグデータ&通知データ一覧
     */
    override fun getGeoTagDataAndNoticeDataListByGeoTagId(_geoTagID: Int): ArrayList<*>? {
        val task = GetGeoTagDataAndNoticeDataListTask(this, _geoTagID)
        // Same cast rule: null passes through and a non-list result throws.
        return task.execute() as ArrayList<*>?
    }

    /**
     * メッシュ一覧に該当するジオデータ一覧を取得する.
     * @param meshList メッシュ一覧
     * @return ジオデータ一覧
     */
    override fun getGeoDataListByMeshList(
        meshList: ArrayList<*>,
        _geoIdField: Int?,
        _archive: Int?
    ): ArrayList<*>? {
        // The task takes the archive value before the geo ID field, the reverse of this method's
        // parameter order.
        val task = GetGeoDataListByMeshListTask(this, meshList, _archive, _geoIdField)
        return task.execute() as ArrayList<*>?
    }

    /**
     * 指定テーブルのデータ件数を取得する.
     * @param tableName テーブル名
     */
    override fun countGeoDBData(tableName: String): Int? {
        val task = CountGeoDataTask(this,  tableName)
        // The cast is to a nullable Int, so a null count is returned as null rather than -1, and
        // any non-Int result throws.
        return task.execute() as Int?
    }

}

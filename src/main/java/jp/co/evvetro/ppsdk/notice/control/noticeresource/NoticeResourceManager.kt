package jp.co.evvetro.ppsdk.notice.control.noticeresource

import android.content.Context
import android.os.HandlerThread
import jp.co.evvetro.ppsdk.core.interfaces.PP3CS3Obj
import jp.co.evvetro.ppsdk.core.interfaces.PP3CSDKContextIF
import jp.co.evvetro.ppsdk.notice.control.NoticeContext
import jp.co.evvetro.ppsdk.notice.interfaces.PP3NNoticeDBEntity
import org.json.JSONException
import org.json.JSONObject

/**
 * Keeps the notice DB in step with the app's notice files on the data host (notice/<package>/):
 * new or changed files are fetched and stored, notices of files no longer listed are deleted.
 */
class NoticeResourceManager(val sdkContext: PP3CSDKContextIF, val noticeContext: NoticeContext) {
    init {
        sdkContext.taskManager.addTask(UpdateNoticeResourceTask(sdkContext, this), false)
        sdkContext.s3ResourceManager.addUpdater("NOTICE") { if (updateNoticeResourceCallback()) "0" else "1002" }
    }

    private val prefs get() = sdkContext.applicationContext.getSharedPreferences("jp.evvetro.ppsdk3.pp3n_notice_resource", Context.MODE_PRIVATE)

    private val folder get() = "notice/" + sdkContext.applicationContext.packageName + "/"

    fun updateNoticeResource(): UpdateResult {
        val now = System.currentTimeMillis()
        val index = sdkContext.s3ResourceAccessor.listObjects(folder + "index.json?t=$now") ?: return UpdateResult.Failure
        val listed = index.files
        val known = prefs.getStringSet("notice_files", emptySet())!!
        val listedKeys = listed.map { it.s3Key }.toSet()
        known.filter { it !in listedKeys }.forEach { noticeContext.noticeDBAccessor.deleteNoticeByS3Path(it) }
        val changed = listed.filter { prefs.getString("modified:" + it.s3Key, null) != it.fileLastModified }
        if (changed.isNotEmpty()) {
            var failed = false
            val objects = ArrayList(changed.map { PP3CS3Obj(it.s3Key + "?t=$now", it.fileLastModified) })
            // 取得したファイルの属性ごとに処理を変える
            // Called once per downloaded file. The flag is only ever set to true here, never
            // cleared.
            sdkContext.s3ResourceAccessor.getMultiObj(objects) { s3Object, noticeResourceString ->
                if (noticeResourceString != null) {
                    // Files are routed by URL text. A rejected app frequency file is logged, not counted
                    // as a failure.
                    if (s3Object.url.contains("appfrequency.json.gz")) {
                        if (!noticeContext.appFrequencyAccessor.setAppFrequency(noticeResourceString, now)) {
                            sdkContext.debugLogGenerator.generateDebugLog("debug", "異常なアプリフリークエンシーファイル：${s3Object.url}", null)
                        }
                    } else {
                        //通知のパラメータは"notices"(配列)の0番目に格納されている
                        try {
                            // An empty "notices" array throws JSONException, so that file is skipped.
                            val noticeObject = (JSONObject(noticeResourceString)).getJSONArray("notices").getJSONObject(0)
                            // Marks conditional notices once, only while the stored flag is still false.
                            if(!prefs.getBoolean("conditional_notice_flg",false) && noticeObject.has("conditions")){
                                markConditionalNotice(true)
                            }
                            // Drops any query part, e.g. ".../a.json.gz?x=1" becomes ".../a.json.gz".
                            val deleteTargetIndex = s3Object.url.indexOf("?", 0, false)
                            var deleteTarget = s3Object.url
                            if (deleteTargetIndex != -1) {
                                deleteTarget = s3Object.url.substring(0 until deleteTargetIndex)
                            }
                            val noticeDBEntity = PP3NNoticeDBEntity().apply {
                                noticeID = noticeObject.getInt(
                                    "id"
                                )
                                noticeData = noticeObject.toString()
                                noticeS3FilePath = deleteTarget
                                lastUpdateTime = s3Object.getS3FileLastModified()
                            }
                            val registerNoticeResult = noticeContext.noticeDBAccessor.registerNoticeData(noticeDBEntity)
                            // A null or zero row count from registration counts as a failure.
                            if (registerNoticeResult == null || registerNoticeResult < 1) {
                                failed = true
                            }
                        } catch (exception: JSONException) {
                            sdkContext.debugLogGenerator.generateDebugLog("debug", "通知リソースの登録をスキップ(ファイル異常)：${s3Object.url}", null)
                            //ファイル異常の1件では失敗扱いにしない
                        } catch(e: Exception){
                            failed = true
                        }
                    }
                } else {
                    // Missing content counts as a failure.
                    failed = true
                }
            }
            if (failed) return UpdateResult.Failure
        }
        prefs.edit().apply {
            putStringSet("notice_files", listedKeys)
            known.filter { it !in listedKeys }.forEach { remove("modified:$it") }
            changed.forEach { putString("modified:" + it.s3Key, it.fileLastModified) }
        }.apply()
        return if (changed.isEmpty() && known == listedKeys) UpdateResult.NoUpdate else UpdateResult.Success
    }

    fun updateNoticeResourceCallback(): Boolean = !sdkContext.noticeState || updateNoticeResource() != UpdateResult.Failure

    /** Updates are kept only while notices are on. */
    fun isUpdateAllowed(): Boolean = sdkContext.noticeState

    fun recordUpdateTime(updateTime: Long) {
        prefs.edit().putLong("notice_execution_time", updateTime).apply()
    }

    fun markConditionalNotice(conditional: Boolean) {
        prefs.edit().putBoolean("conditional_notice_flg", conditional).apply()
    }

    /** Updates run as the periodic task; nothing to do on a state change. */
    fun updateState(sdkThread: HandlerThread) {
    }
}

package jp.co.evvetro.ppsdk.notice.control.noticeresource

import android.content.Context
import android.os.HandlerThread
import jp.co.evvetro.ppsdk.core.interfaces.PP3CS3Obj
import jp.co.evvetro.ppsdk.core.interfaces.PP3CSDKContextIF
import jp.co.evvetro.ppsdk.notice.control.NoticeContext
import kotlin.jvm.internal.Ref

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
            val failed = Ref.BooleanRef()
            val appFrequencyTime = Ref.LongRef().apply { element = now }
            val objects = ArrayList(changed.map { PP3CS3Obj(it.s3Key + "?t=$now", it.fileLastModified) })
            sdkContext.s3ResourceAccessor.getMultiObj(objects, NoticeResourceFileHandler(failed, this, appFrequencyTime))
            if (failed.element) return UpdateResult.Failure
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

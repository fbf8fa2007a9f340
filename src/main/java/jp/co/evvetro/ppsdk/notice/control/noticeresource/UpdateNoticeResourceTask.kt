/*
 * Refreshes notice resources through NoticeResourceManager, limited by a last execution time kept
 * in a private preferences file. When notices are enabled and the interval has passed, it asks the
 * manager to update. If the result is not a failure and updating is allowed, it records the run
 * time, and on full success it also saves the app setting's resource update time. It returns 1
 * when the run completes or is skipped, and -1 after logging an exception.
 */
package jp.co.evvetro.ppsdk.notice.control.noticeresource

import android.content.Context

import java.util.Date

import jp.co.evvetro.ppsdk.core.interfaces.PP3CBaseTask
import jp.co.evvetro.ppsdk.core.interfaces.PP3CSDKContextIF

/**
 * 定期通知を取得するためのタスク
 */

class UpdateNoticeResourceTask(private val sdkContext: PP3CSDKContextIF, private val resourceManager: NoticeResourceManager): PP3CBaseTask("PP3NNoticeResourceManager_UpdateNoticeResourceTask") {
    override fun doTask(context: Context): Int {
        try {
            sdkContext.debugLogGenerator.generateDebugLog("debug", "定期通知リソース更新確認開始", null)
            if(!sdkContext.noticeState){
                sdkContext.debugLogGenerator.generateDebugLog(
                    "debug",
                    "定期通知リソース更新中断(ステータス)",
                    null
                )
                return 1
            }else {
                val updateTime = Date().time

                val prefs = resourceManager.sdkContext.applicationContext.getSharedPreferences(
                    "jp.evvetro.ppsdk3.pp3n_notice_resource",
                    Context.MODE_PRIVATE
                )
                val lastExecutionTime = prefs.getLong("notice_execution_time", 0)
                if (lastExecutionTime != 0L) {
                    val intervalTime = sdkContext.remoteConfigAccessor.getValue(
                        "debug.notice_resource_update_interval",
                        Int::class.java,
                        86400
                    ) ?: 86400
                    // The run is skipped while it is still within the interval after the last run;
                    // with the default 86400 s, a run at time t blocks further runs until t plus
                    // 86,400,000 ms. A stored time later than now does not block, so the update
                    // goes ahead.
                    if (updateTime > lastExecutionTime && lastExecutionTime + intervalTime * 1000L > updateTime) {
                        return 1
                    }
                }
                val updateResult = resourceManager.updateNoticeResource()
                if(updateResult != UpdateResult.Failure) {
                    if(resourceManager.isUpdateAllowed()){
                        //成功したら時刻を保存する
                        if(updateResult == UpdateResult.Success) {
                            sdkContext.sharePreferenceAccessor.putLong(
                                "notice_update_last_time",
                                sdkContext.appSettingAccessor.noticeResourceUpdateTime
                            )
                        }
                        // The run time is recorded for every result that is not a failure, not
                        // only for full success.
                        resourceManager.recordUpdateTime(updateTime)
                    }
                }
            }
            sdkContext.debugLogGenerator.generateDebugLog("debug", "定期通知リソース更新確認終了", null)
        }catch (e: Exception){
            sdkContext.debugLogGenerator.storeErrorLog(e)
            return -1
        }
        return 1
    }

}

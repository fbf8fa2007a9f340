/*
 * Refreshes the device token through the notice controller at most once per remotely configured
 * interval, using a timestamp in shared preferences to hold back repeat calls. It returns 0 when
 * notices are off or the interval has not passed, 1 after the check or update, and -1 after
 * logging an exception.
 */
package jp.co.evvetro.ppsdk.notice.control

import android.content.Context

import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

import jp.co.evvetro.ppsdk.core.interfaces.PP3CBaseTask
import jp.co.evvetro.ppsdk.core.interfaces.PP3CSDKContextIF

class UpdateDeviceTokenTask(private val sdkContext: PP3CSDKContextIF, private val noticeContext: NoticeContext, private val noticeController: PP3NNoticeController): PP3CBaseTask("PP3NNoticeController_UpdateDeviceTokenTask") {

    override fun doTask(context: Context): Int {
        try {
            sdkContext.debugLogGenerator.generateDebugLog("debug", "デバイストークン更新タスク開始", null)
            if(!noticeContext.sdkContext.noticeState){
                sdkContext.debugLogGenerator.generateDebugLog("debug", "デバイストークン更新タスク中断(ステータス)", null)
                return 0
            }
            val currentTime = Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.US).time.time
            val deviceTokenUpdateTime = sdkContext.sharePreferenceAccessor.getLong("device_token_update_time", 0)
            val derta = currentTime - deviceTokenUpdateTime
            val intervalSecond = sdkContext.remoteConfigAccessor.getValue("debug.userlog_create_interval", Int::class.java, 86400) ?: 86400
            // An update runs when no time is stored, when the clock reads at or before the stored
            // time, or when at least the interval has passed; the default 86400 seconds becomes
            // 86,400,000 ms.
            if(deviceTokenUpdateTime == 0L || currentTime <= deviceTokenUpdateTime || derta >= intervalSecond * 1000L){
                if(noticeController.updateDeviceToken(sdkContext)) {
                    // The time is saved only when the update succeeds, so a failed update is tried
                    // again on the next run.
                    sdkContext.sharePreferenceAccessor.putLong("device_token_update_time", currentTime)
                }
            }else{
                sdkContext.debugLogGenerator.generateDebugLog(
                    "debug",
                    "デバイストークン更新タスク中断(インターバル内[${derta} < 86400])",
                    null
                )
                return 0
            }
            sdkContext.debugLogGenerator.generateDebugLog("debug", "デバイストークン更新タスク終了", null)
        }catch (e: Exception){
            sdkContext.debugLogGenerator.storeErrorLog(e)
            return -1
        }
        return 1
    }
}

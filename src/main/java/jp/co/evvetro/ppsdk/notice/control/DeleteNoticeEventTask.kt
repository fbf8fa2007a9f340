/*
 * Runs as a background task that deletes stored notice events dated more than two years before
 * now, and does nothing while the SDK's notice state is off. It returns 0 when skipped and 1
 * otherwise, including when an exception is caught and ignored.
 */
package jp.co.evvetro.ppsdk.notice.control

import android.content.Context

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

import jp.co.evvetro.ppsdk.core.interfaces.PP3CBaseTask
import jp.co.evvetro.ppsdk.core.interfaces.PP3CSDKContextIF

class DeleteNoticeEventTask(private val sdkContext: PP3CSDKContextIF, private val noticeContext: NoticeContext): PP3CBaseTask("PP3NNoticeController_DeleteNoticeEventTask") {

    override fun doTask(context: Context): Int {
        try{
            sdkContext.debugLogGenerator.generateDebugLog("debug", "期限切れ通知イベント削除タスク開始", null)
            if(!noticeContext.sdkContext.noticeState){
                sdkContext.debugLogGenerator.generateDebugLog("debug", "期限切れ通知イベント削除タスク中断(ステータス)", null)
                return 0
            }
            val calendar = Calendar.getInstance()
            calendar.time = Date()
            // The cutoff is the current instant moved back two calendar years.
            calendar.add(Calendar.YEAR, -2)
            val dateFormat = SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS",Locale.US)
            // The cutoff is formatted in UTC with Locale.US, so it does not depend on the device's
            // zone or locale.
            dateFormat.timeZone = TimeZone.getTimeZone("UTC")
            val dateString = dateFormat.format(calendar.time)
            val noticeEventRepository = noticeContext.noticeEventRepository
            noticeEventRepository.deleteNoticeEventDataBeforeTime(dateString)
            sdkContext.debugLogGenerator.generateDebugLog("debug", "期限切れ通知イベント削除タスク終了", null)
        }catch (e: Exception){
        }
        return 1
    }
}

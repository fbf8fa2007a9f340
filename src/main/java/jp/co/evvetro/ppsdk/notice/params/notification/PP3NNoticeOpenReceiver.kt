/*
 * Handles taps on notifications. Only intents whose boolean extra pp3_notification_flg is true are
 * processed: their notification and trigger extras are copied into a new Intent tagged
 * doNoticeTap, which is handed to the controller from NoticeControllerProvider. A debug log line
 * records each detected tap and each skipped non-PP3 tap, and null intents are ignored.
 */
package jp.co.evvetro.ppsdk.notice.params.notification

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import jp.co.evvetro.ppsdk.core.PPSDKManager
import jp.co.evvetro.ppsdk.notice.control.NoticeControllerProvider

/**
 * 通知のクリックを検知するためのレシーバ
 */
class PP3NNoticeOpenReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent?) {
        // The whole path, from fetching the SDK manager to building the work intent, sits inside
        // one try, so a failure at any step ends tap handling before the controller is called.
        try {
            //-----
            // 引数バリデーション
            //-----
            if (intent == null) {
                //----- 終了処理 -----
                return
            }

            // SDK情報の取得
            PPSDKManager.sharedManager(context).let {
                //----- Start -----
                // 通知管理を行う NoticeController の取得
                val noticeController = NoticeControllerProvider.getController()

                //----- デバッグログ「通知クリック検知」 -----
                noticeController.mSdkContext?.debugLogGenerator?.generateDebugLog(
                    "debug", "通知クリック検知", null
                )

                //------
                // PP3通知の否定
                // ※PP3以外の通知のタップは処理しない
                //------
                if (!intent.getBooleanExtra("pp3_notification_flg", false)) {

                    //----- デバッグログ「通知クリック検知処理中断(PP3以外の通知)」 -----
                    noticeController.mSdkContext?.debugLogGenerator?.generateDebugLog(
                        "debug", "通知クリック検知処理中断(PP3以外の通知)", null
                    )
                    // Returning here means no work intent is built and the controller never sees
                    // this tap.
                    return
                }

                // 通知から取得
                val notificationId = intent.getStringExtra("notification_id")
                val notificationTitle = intent.getStringExtra("notification_title")
                val notificationMessage = intent.getStringExtra("notification_message")
                // 通知URL
                val notificationURL = intent.getStringExtra("notification_url")
                // 配信トリガー種類
                val triggerKind = intent.getStringExtra("trigger_kind")
                // 配信トリガーId -> トリガーIdが-1だったら存在しない
                val triggerId = intent.getIntExtra("trigger_id", -1)
                // 配信トリガータグId -> トリガータグIdが-1だったら存在しない
                val triggerTagId = intent.getIntExtra("trigger_tag_id",-1)
                // トリガーのイベント
                val triggerEvent = intent.getStringExtra("trigger_event")
                //配信日開始
                val pushStart = intent.getStringExtra("jp.evvetro.ppsdk3.android.notice.pushStart")
                //配信日終了
                val pushEnd = intent.getStringExtra("jp.evvetro.ppsdk3.android.notice.pushEnd")

                //-----
                // 通知クリック処理呼び出し
                //-----
                val workIntent = Intent()
                // The processing kind is the only extra added that was not on the tapped intent;
                // every other value is copied under the key it was read from.
                workIntent.putExtra("noticeServiceProcKind", "doNoticeTap")

                // String extras missing from the tapped intent were read as null and are put here
                // as null values under the same keys.
                workIntent.putExtra("notification_id", notificationId)
                workIntent.putExtra("notification_title", notificationTitle)
                workIntent.putExtra("notification_message", notificationMessage)
                workIntent.putExtra("notification_url", notificationURL)
                workIntent.putExtra("trigger_kind", triggerKind)
                // Trigger ids are put as Int, so a tapped intent without trigger_id reaches the
                // controller with trigger_id = -1 rather than without the key.
                workIntent.putExtra("trigger_id", triggerId)
                workIntent.putExtra("trigger_tag_id", triggerTagId)
                workIntent.putExtra("trigger_event", triggerEvent)
                workIntent.putExtra("jp.evvetro.ppsdk3.android.notice.pushStart",pushStart)
                workIntent.putExtra("jp.evvetro.ppsdk3.android.notice.pushEnd",pushEnd)

                //-----
                // 通知のクリック処理
                //-----
                noticeController.onNotificationClickReceive(workIntent)
            }
        } catch (exception: Exception) {
            // Exceptions from reading extras or from the controller are swallowed and not
            // rethrown.
        }
    }
}

/*
 * Abstract BroadcastReceiver that apps subclass to decide whether SDK notifications are shown and
 * whether a tapped notification may navigate. onReceive reads the messageType extra, builds a
 * PPNotice from the intent extras, parses the optional push start and end times, and passes the
 * notice to one of two abstract callbacks. The callback's Boolean is returned to the sender as the
 * broadcast result code; under Android's rules, setResultCode only carries a value back for an
 * ordered broadcast.
 */
package jp.co.evvetro.ppsdk.notice

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.text.TextUtils
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * プロファイルパスポートSDKオート通知機能用の BroadcastReceiver
 */
abstract class PPNoticeReceiver : BroadcastReceiver() {
    companion object {
        @JvmField
        val PP_CHECK_MESSAGE_ACTION = "jp.evvetro.ppsdk3.android.notice.message"

        @JvmField
        val URL_IGNORE : Int = -1

        @JvmField
        val URL_NOT_IGNORE : Int = 0

        /**
         * Result codes set by onReceive: DISPLAY_REQUIRED (0) when the callback returns true,
         * NO_DISPLAY_REQUIRED (-1) when it returns false.
         */
        @JvmField
        val DISPLAY_REQUIRED : Int = 0

        @JvmField
        val NO_DISPLAY_REQUIRED : Int = -1
    }

    override fun onReceive(
        context: Context?,
        intent: Intent?
    ) {

        // With a null intent, a missing messageType or an unknown type, no result code is set, so
        // the broadcast keeps whatever code it arrived with.
        if (intent != null) {
            val eventType = intent.getStringExtra("messageType")
            // The two if blocks are independent, but eventType can equal at most one of the
            // strings, so at most one callback runs.
            if (eventType != null) {
                // プッシュ配信前
                if (eventType == "onNotificationWillPush") {
                    // 通知情報
                    val notice = PPNotice()
                    // 通知ID
                    notice.id = intent.getStringExtra("notification_id")
                    // 通知タイトル
                    notice.title = intent.getStringExtra("notification_title")
                    // 通知本文
                    notice.message = intent.getStringExtra("notification_message")
                    // 通知ペイロード
                    notice.data = intent.getStringExtra("notification_data")
                    // 遷移リンク
                    notice.url = intent.getStringExtra("notification_url")
                    // 配信開始日時
                    var pushStart = intent.getStringExtra("jp.evvetro.ppsdk3.android.notice.pushStart")
                    // Stays null when the extra is missing or empty, or when the text does not
                    // match yyyy-MM-dd HH:mm:ss; in that case the ParseException is swallowed.
                    var pushStartDate: Date? = null
                    try {
                        if (!TextUtils.isEmpty(pushStart)) {
                            // SimpleDateFormat is created with no time zone, so the text is read
                            // in the device's default time zone; each parse uses a new formatter.
                            pushStartDate = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(pushStart)
                        }
                    } catch (e : ParseException) {
                    }
                    // A null pushStart means no start time was given or it could not be parsed.
                    notice.pushStart = pushStartDate
                    // 配信終了日時
                    var pushEnd = intent.getStringExtra("jp.evvetro.ppsdk3.android.notice.pushEnd")
                    var pushEndDate: Date? = null
                    try {
                        if (!TextUtils.isEmpty(pushEnd)) {
                            pushEndDate = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(pushEnd)
                        }
                    } catch (e : ParseException) {
                    }
                    // pushEnd follows the same rules as pushStart: null when the extra is absent
                    // or does not parse.
                    notice.pushEnd = pushEndDate

                    // 通知チャンネル
                    val channel = intent.getStringExtra("notification_ch")

                    // 通知：プッシュ配信判定
                    val result = noticeWillPush(context, notice, channel)
                    // プッシュ配信可否
                    setResultCode(if (result) DISPLAY_REQUIRED else NO_DISPLAY_REQUIRED)
                }

                // 通知クリック
                if (eventType == "onNotificationDidTap") {
                    // 通知情報
                    val notice = PPNotice()
                    // 通知ID
                    notice.id = intent.getStringExtra("notification_id")
                    // 通知タイトル
                    notice.title = intent.getStringExtra("notification_title")
                    // 通知本文
                    notice.message = intent.getStringExtra("notification_message")
                    // 遷移リンク
                    notice.url = intent.getStringExtra("notification_url")

                    // 配信開始日時
                    var pushStart = intent.getStringExtra("jp.evvetro.ppsdk3.android.notice.pushStart")
                    // The tap path parses dates the same way as the pre-push path, but it reads
                    // neither notification_data nor notification_ch, so notice.data is not set
                    // here.
                    var pushStartDate: Date? = null
                    try {
                        if (!TextUtils.isEmpty(pushStart)) {
                            pushStartDate = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(pushStart)
                        }
                    } catch (e : ParseException) {
                    }
                    notice.pushStart = pushStartDate
                    // 配信終了日時
                    var pushEnd = intent.getStringExtra("jp.evvetro.ppsdk3.android.notice.pushEnd")
                    var pushEndDate: Date? = null
                    try {
                        if (!TextUtils.isEmpty(pushEnd)) {
                            pushEndDate = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(pushEnd)
                        }
                    } catch (e : ParseException) {
                    }
                    // Here the result code tells the sender whether the notice may navigate,
                    // rather than whether it may be displayed.
                    notice.pushEnd = pushEndDate

                    // ユーザーが通知をクリック
                    val result = noticeDidClick(context, notice)
                    // 遷移可否
                    setResultCode(if (result) DISPLAY_REQUIRED else NO_DISPLAY_REQUIRED)
                }
            }
        }
    }

    /**
     * 通知用判定コールバック（プッシュ配信判定）
     *
     * @param context コンテキスト
     * @param notice 通知情報
     * @param channel 通知チャンネル
     * @return 真の場合：プッシュ配信する、偽の場合：プッシュ配信しない
     */
    abstract fun noticeWillPush(context: Context?, notice: PPNotice, channel: String?): Boolean

    /**
     * 通知クリック成功時のコールバック
     *
     * @param context コンテキスト
     * @param notice 通知情報
     * @return 真の場合：通知の遷移が可能、偽の場合：通知の遷移ができない
     */
    abstract fun noticeDidClick(context: Context?, notice: PPNotice): Boolean
}

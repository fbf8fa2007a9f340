/*
 * Turns FCM messages and relayed geo events into posted notifications. A relayed event runs on an
 * IO coroutine under a 27 s timeout and is handed to detectNoticeManager, which init sets to this
 * object. triggerEvent then gathers stored notices by id and by tag. Every candidate goes through
 * post, which checks the push window and frequency, asks the app through an ordered broadcast,
 * builds a tap PendingIntent, notifies, and records a push event and a log entry. noticeState,
 * copied in by updateState, gates relayed events but not FCM messages.
 */
package jp.co.evvetro.ppsdk.notice.params.notification

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.RemoteMessage
import jp.co.evvetro.ppsdk.core.interfaces.PP3CDetectNoticeManagerIF
import jp.co.evvetro.ppsdk.core.interfaces.PP3CLibraryRelayDataEntity
import jp.co.evvetro.ppsdk.core.interfaces.PP3CSDKContextIF
import jp.co.evvetro.ppsdk.notice.PPNoticeReceiver
import jp.co.evvetro.ppsdk.notice.control.NoticeContext
import jp.co.evvetro.ppsdk.notice.control.NoticeTapResultReceiver
import jp.co.evvetro.ppsdk.notice.control.PP3NNoticeController
import jp.co.evvetro.ppsdk.notice.interfaces.PP3NNoticeEventDBEntity
import jp.co.evvetro.ppsdk.notice.interfaces.PP3NNotificationProcManagerIF
import jp.co.evvetro.ppsdk.notice.util.NoticeChannelUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

/**
 * Posts notices: those an FCM message carries, and the stored ones a relayed geo event names.
 * Each notice is offered to the app first (onNotificationWillPush), within its push window and
 * the app's frequency, and its posting and tap are recorded.
 */
class GeoTriggerHandler(val sdkContext: PP3CSDKContextIF, private val noticeContext: NoticeContext) :
    PP3NNotificationProcManagerIF, PP3CDetectNoticeManagerIF {
    /**
     * Starts false, so relayed events are ignored until updateState copies the SDK's state in.
     */
    var noticeState = false

    init {
        // Registering here makes triggerGeo call back into this object's triggerEvent, unless
        // another manager replaces it later.
        sdkContext.detectNoticeManager = this
        // Exceptions thrown by the handler are swallowed.
        sdkContext.addRelayReceiver { entity ->
            try {
                handleRelayEntity(entity)
            } catch (exception: Exception) {
            }
        }
    }

    /** A geo event from the geo library: its notices are looked for off the caller's thread, within the timeout. */
    fun handleRelayEntity(entity: PP3CLibraryRelayDataEntity) {
        if (!noticeState) return
        // Each event gets its own scope with no parent, so only the timeout cancels it.
        CoroutineScope(Dispatchers.IO).launch { triggerGeoWithTimeout(entity) }
    }

    /** Runs the geo trigger, giving up after 27000 ms (27 s). */
    private suspend fun triggerGeoWithTimeout(relayEntity: PP3CLibraryRelayDataEntity) {
        try {
            // The timeout takes effect at suspension points; the blocking DB calls and the wait
            // for the app's answer inside triggerGeo are not interrupted by it.
            withTimeout(27000) {
                triggerGeo(relayEntity)
            }
        } catch (e: TimeoutCancellationException) {
            // タイムアウト時は何もしない
        }
    }

    /**
     * Sends the relay entity to the notice detector as a geo event and returns the detector's
     * result.
     */
    private fun triggerGeo(relayEntity: PP3CLibraryRelayDataEntity): Boolean {
        // Geoイベントとして通知検知処理へ渡す
        return sdkContext.detectNoticeManager.triggerEvent(PP3CLibraryRelayDataEntity.EventType.geo, relayEntity)
    }

    override fun triggerEvent(eventType: PP3CLibraryRelayDataEntity.EventType, entity: PP3CLibraryRelayDataEntity): Boolean {
        // The notices the geo side named for this event, and those naming the tag for it themselves.
        val byTag = entity.geoTagId?.let { noticeContext.noticeDBAccessor.getNoticeListByGeoTag(it) }.orEmpty()
            .filter { JSONObject(it.noticeData).optString("trigger_event", "at") == entity.triggerEvent.name }
        // Ids the event names come first, then tag matches. An id with no stored row is dropped.
        val notices = entity.noticeIds.mapNotNull { noticeContext.noticeDBAccessor.getNotice(it) } + byTag
        var posted = false
        // distinctBy keeps the first occurrence. For example, notice 12, named by id and also
        // matched by tag, is posted once, using the id-list copy.
        for (stored in notices.distinctBy { it.noticeID }) {
            val notice = JSONObject(stored.noticeData)
            val logInfo = NoticeLogInfo(stored.noticeID, eventType.name, entity.geoId, entity.geoTagId, entity.triggerEvent)
            // post is evaluated before the ||, so every notice is tried even after one has been
            // posted.
            posted = post(notice, logInfo) || posted
        }
        return posted
    }

    override fun onRemotePushNotification(message: RemoteMessage) {
        val data = message.data
        // A missing or non-numeric notification_id ends handling with nothing posted.
        val id = data["notification_id"]?.toIntOrNull() ?: return
        // A stored notice wins over the message fields; only an id with no stored row gets a
        // notice built from the notification_* values. JSONObject.put with a null value removes
        // the key, so an absent field later reads as the empty string.
        val notice = noticeContext.noticeDBAccessor.getNotice(id)?.let { JSONObject(it.noticeData) } ?: JSONObject()
            .put("id", id)
            .put("title", data["notification_title"])
            .put("message", data["notification_message"])
            .put("url", data["notification_url"])
            .put("data", data["notification_data"])
        // Logged with trigger kind push and no geo or tag id, which post writes as -1.
        post(notice, NoticeLogInfo(id, "push"))
    }

    override fun updateState(sdkThread: HandlerThread) {
        noticeState = sdkContext.noticeState
    }

    /** Offers the notice to the app and posts it unless the app declines; true when posted. */
    fun post(notice: JSONObject, logInfo: NoticeLogInfo): Boolean {
        val context = sdkContext.applicationContext
        val now = Date()
        // push_start and push_end are read in this pattern in the device's default time zone. A
        // value in any other pattern makes parse throw ParseException.
        val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
        // A start still in the future, or an end already past, skips the notice. Empty or absent
        // bounds leave the window open on that side.
        notice.optString("push_start").takeIf { it.isNotEmpty() }?.let { if (format.parse(it)!!.after(now)) return false }
        notice.optString("push_end").takeIf { it.isNotEmpty() }?.let { if (format.parse(it)!!.before(now)) return false }
        // This check comes before the app is asked, so a notice refused here never reaches
        // onNotificationWillPush.
        if (!noticeContext.appFrequencyAccessor.allowsPush(noticeContext.noticeEventRepository)) return false

        val extras = Bundle().apply {
            putString("notification_id", logInfo.noticeId.toString())
            putString("notification_title", notice.optString("title"))
            putString("notification_message", notice.optString("message"))
            putString("notification_data", notice.optString("data"))
            // ifEmpty turns a missing url into a null extra rather than an empty string.
            putString("notification_url", notice.optString("url").ifEmpty { null })
            putString("trigger_kind", logInfo.triggerKind)
            // -1 stands for no geo or tag id, as for FCM pushes.
            putInt("trigger_id", logInfo.triggerId ?: -1)
            putInt("trigger_tag_id", logInfo.triggerTagId ?: -1)
            putString("trigger_event", logInfo.triggerEvent?.name)
            notice.optString("push_start").takeIf { it.isNotEmpty() }?.let { putString("jp.evvetro.ppsdk3.android.notice.pushStart", it) }
            notice.optString("push_end").takeIf { it.isNotEmpty() }?.let { putString("jp.evvetro.ppsdk3.android.notice.pushEnd", it) }
        }
        // Blocks the calling thread until the ordered broadcast has finished. The channel,
        // notification and event record follow only when the app does not decline.
        if (!appWantsIt(extras)) return false

        NoticeChannelUtil.createNoticeChannel(sdkContext)
        // From Android 12 on, the tap opens an activity directly and carries a fresh random action
        // id. Earlier versions send a broadcast to PP3NNoticeOpenReceiver instead.
        val tap = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val intent = Intent(PP3NNoticeController.ACTION_NOTICE_CLICK).setPackage(context.packageName).putExtras(extras)
                .putExtra("jp.evvetro.ppsdk3.android.notice.notification_action_id", UUID.randomUUID().toString())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // The notice id is the request code, so FLAG_UPDATE_CURRENT replaces the extras of an
            // earlier pending tap for the same notice instead of adding another.
            PendingIntent.getActivity(context, logInfo.noticeId, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        } else {
            val intent = Intent(context, PP3NNoticeOpenReceiver::class.java).putExtras(extras).putExtra("pp3_notification_flg", true)
            PendingIntent.getBroadcast(context, logInfo.noticeId, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        }
        // The notification is shown under NOTIFICATION_TAG with the notice id, so reposting the
        // same notice replaces the one already shown. Auto-cancel clears it on tap.
        val notification = NotificationCompat.Builder(context, NoticeChannelUtil.NOTICE_CHANNEL_ID)
            .setSmallIcon(context.applicationInfo.icon)
            .setContentTitle(notice.optString("title"))
            .setContentText(notice.optString("message"))
            .setContentIntent(tap)
            .setAutoCancel(true)
            .build()
        (context.getSystemService(android.content.Context.NOTIFICATION_SERVICE) as NotificationManager).notify(NOTIFICATION_TAG, logInfo.noticeId, notification)

        // The push event is stored only after notify, so a notice skipped by the window or
        // declined by the app leaves no push record.
        noticeContext.noticeEventRepository.registerNoticeEventData(PP3NNoticeEventDBEntity().apply {
            setNoticeID(logInfo.noticeId)
            setNoticeAction("push")
        })
        noticeContext.noticeLogger.createNoticePushLog(logInfo)
        return true
    }

    /** The app's PPNoticeReceiver answers onNotificationWillPush; -1 declines. */
    private fun appWantsIt(extras: Bundle): Boolean {
        val context = sdkContext.applicationContext
        // setPackage keeps the question inside this app.
        val ask = Intent(PPNoticeReceiver.PP_CHECK_MESSAGE_ACTION).setPackage(context.packageName).putExtras(extras)
            .putExtra("messageType", "onNotificationWillPush")
            .putExtra("notification_ch", NoticeChannelUtil.NOTICE_CHANNEL_ID)
        val answer = NoticeTapResultReceiver()
        val answerThread = HandlerThread(ANSWER_THREAD_NAME).apply { start() }
        // Receivers without the DISPLAY_REQUIRED permission are not sent the question. answer runs
        // on answerThread's looper and sees the final result of the broadcast.
        context.sendOrderedBroadcast(ask, null, answer, Handler(answerThread.looper), PPNoticeReceiver.DISPLAY_REQUIRED, null, null)
        // Waits, with no timeout, until answer releases its latch.
        answer.latch.await()
        // The thread is quit once the answer is in, so each question starts and frees one thread.
        answerThread.quit()
        // A set isExecFlg means the app declined; otherwise the post goes ahead.
        return !answer.isExecFlg
    }

    private companion object {
        const val NOTIFICATION_TAG = "PPSDK3N"
        const val ANSWER_THREAD_NAME = "PPSDK3N:WillPushWait"
    }
}

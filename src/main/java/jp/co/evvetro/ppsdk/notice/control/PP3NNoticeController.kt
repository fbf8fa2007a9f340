/*
 * Routes notification events for the SDK through one shared controller instance obtained from
 * getInstance. init wires the controller to the SDK context, builds a notice context, registers
 * two background tasks and starts a dedicated handler thread. Token refreshes, incoming remote
 * messages and click intents are posted onto that thread, so they run one at a time off the
 * caller's thread. A click records a "click" event, sends an ordered broadcast within the app and
 * blocks until the result receiver releases its latch; it opens the notification URL only when no
 * receiver handled the tap. updateState keeps the previous notice state so the device token is
 * fetched on an off-to-on change and cleared on an on-to-off change. init must run before anything
 * else, because until then the handler is null and posted work is silently dropped.
 */
package jp.co.evvetro.ppsdk.notice.control

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import com.google.firebase.messaging.RemoteMessage
import jp.co.evvetro.ppsdk.core.interfaces.PP3CSDKContextIF
import jp.co.evvetro.ppsdk.notice.interfaces.PP3NNoticeEventDBEntity
import jp.co.evvetro.ppsdk.notice.util.NoticeChannelUtil
import org.json.JSONException

/**
 * PP3NNoticeController
 */
class PP3NNoticeController private constructor() {
    /**
     * Created in init and handed to the SDK task manager; the controller keeps the reference for
     * its own lifetime.
     */
    private var mDeleteNoticeEventTask: DeleteNoticeEventTask? = null
    private var mUpdateDeviceTokenTask: UpdateDeviceTokenTask? = null
    /**
     * Set only in init; until then it is null and every method reaches it through safe calls.
     */
    var mSdkContext: PP3CSDKContextIF? = null
    /**
     * Built in init from the SDK context and also registered back into that context through
     * setNoticeContext.
     */
    var mNoticeContext: NoticeContext? = null

    /**
     * Serial worker thread: all work posted through mNoticeControllerHandler runs here in arrival
     * order.
     */
    private var mNoticeControllerThread: HandlerThread? = null
    private var mNoticeControllerHandler: Handler? = null

    /**
     * Notice state seen on the previous updateState call; it starts false, so a first call with
     * notices on counts as an off-to-on change.
     */
    private var oldState = false

    /**
     * onNewToken
     */
    fun onNewToken() {

        // A missing context is treated the same as notices being off.
        val noticeState = mSdkContext?.noticeState ?: false
        if (noticeState && mSdkContext != null) {

            mNoticeControllerHandler?.post {
                try {

                    val deviceToken = NoticeChannelUtil.fetchDeviceToken(mSdkContext!!.applicationContext, mSdkContext!!)
                    // The sentinel string marks a failed fetch, and in that case the stored token
                    // is left unchanged.
                    if ("device_token_error" != deviceToken) {
                        mSdkContext?.userDataAccessor?.setDeviceToken(deviceToken)
                    }
                } catch (e: Exception) {
                    val msg = e.message
                }
            }
        }
    }

    /**
     * onNotificationClick
     * @param intent Intent
     */
    @Throws(InterruptedException::class, JSONException::class)
    fun onNotificationClick(intent: Intent) {

        // Debug log entry written before any extras are read; a second entry is written after
        // handling finishes.
        mSdkContext?.debugLogGenerator?.generateDebugLog("debug", "\u901a\u77e5\u5236\u5fa1 \u901a\u77e5\u30af\u30ea\u30c3\u30af\u51e6\u7406\u958b\u59cb", null)

        val notificationURLStr = intent.getStringExtra("notification_url")
        val triggerKindStr = intent.getStringExtra("trigger_kind")
        // Both integer extras fall back to -1 when absent and are forwarded as they are.
        val triggerID = intent.getIntExtra("trigger_id", -1)
        val triggerTagID = intent.getIntExtra("trigger_tag_id", -1)
        val triggerEventStr = intent.getStringExtra("trigger_event")

        val noticeEventData = PP3NNoticeEventDBEntity()
        val noticeID = intent.getStringExtra("notification_id")
        if (noticeID != null) {
            // The id arrives as text; toInt throws NumberFormatException on non-numeric text, and
            // the posting callers catch that.
            noticeEventData.setNoticeID(noticeID.toInt())
        }
        val noticeTitleStr = intent.getStringExtra("notification_title")
        val noticeMessageStr = intent.getStringExtra("notification_message")
        noticeEventData.setNoticeAction("click")

        // eventID stays null when the notice context or its repository is missing, and then no
        // click log is written.
        val eventID = mNoticeContext?.noticeEventRepository?.registerNoticeEventData(noticeEventData)

        val broadcastKey1 = "jp.evvetro.ppsdk3.android.notice.pushStart"
        val broadcastValue1 = intent.getStringExtra(broadcastKey1)
        val broadcastKey2 = "jp.evvetro.ppsdk3.android.notice.pushEnd"
        val broadcastValue2 = intent.getStringExtra(broadcastKey2)

        // After the broadcast, its latch and isExecFlg are read to learn whether any receiver
        // handled the tap.
        val broadcastResultReceiver = NoticeTapResultReceiver()

        val broadcastIntent = Intent("jp.evvetro.ppsdk3.android.notice.message")
        broadcastIntent.putExtra("messageType", "onNotificationDidTap")
        broadcastIntent.putExtra("notification_id", noticeID)
        broadcastIntent.putExtra("notification_title", noticeTitleStr)
        broadcastIntent.putExtra("notification_message", noticeMessageStr)
        broadcastIntent.putExtra("notification_url", notificationURLStr)
        broadcastIntent.putExtra("trigger_kind", triggerKindStr)
        broadcastIntent.putExtra("trigger_id", triggerID)
        broadcastIntent.putExtra("trigger_tag_id", triggerTagID)
        broadcastIntent.putExtra("trigger_event", triggerEventStr)

        // The push start and end extras are forwarded only as a pair; if just one is present,
        // neither is copied.
        if (broadcastValue1 != null && broadcastValue2 != null) {
            broadcastIntent.putExtra(broadcastKey1, broadcastValue1)
            broadcastIntent.putExtra(broadcastKey2, broadcastValue2)
        }

        // Restricts delivery to receivers in the app's own package.
        broadcastIntent.setPackage(mSdkContext?.applicationContext?.packageName)
        // The result receiver runs on a temporary thread because the current thread blocks on the
        // latch; if the result were delivered to the waiting thread, the latch could never be
        // released.
        val handlerThread = HandlerThread(NOTICE_CLICK_CHECK_WAIT)
        handlerThread.start()
        val broadcastHandler = Handler(handlerThread.looper)
        mSdkContext?.applicationContext?.sendOrderedBroadcast(broadcastIntent, null, broadcastResultReceiver, broadcastHandler, 1, null, null)
        // Wait until the ordered broadcast has reached the result receiver
        broadcastResultReceiver.latch.await()
        handlerThread.quit()

        // Example: a receiver sets isExecFlg, so nothing is opened; with no such receiver and a
        // URL present, the URL is shown through ACTION_VIEW.
        if (!broadcastResultReceiver.isExecFlg && notificationURLStr != null) {
            try {
                val uri: Uri = Uri.parse(notificationURLStr)
                val intent2 = Intent(Intent.ACTION_VIEW, uri)
                // NEW_TASK is required because the activity is started from the application
                // context rather than from an Activity.
                intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                mSdkContext?.applicationContext?.startActivity(intent2)
            } catch (e: Exception) {
                val msg = e.toString()
            }
        }

        if (eventID != null) {

            // The flag is true when no receiver marked the tap as handled, whether or not a URL
            // was present.
            mNoticeContext?.noticeLogger?.createNoticeClickLog(intent, !broadcastResultReceiver.isExecFlg)
        }
        mSdkContext?.debugLogGenerator?.generateDebugLog("debug", "\u901a\u77e5\u5236\u5fa1 \u901a\u77e5\u30af\u30ea\u30c3\u30af\u51e6\u7406\u7d42\u4e86", null)

    }

    /**
     * updateState
     * @param sdkThread HandlerThread
     */
    fun updateState(sdkThread: HandlerThread) {

        mSdkContext?.debugLogGenerator?.generateDebugLog("debug", "\u901a\u77e5\u5236\u5fa1 \u72b6\u614b\u66f4\u65b0", null)
        // The SDK context's current state is copied into the logger and the geo trigger handler
        // before any transition is evaluated.
        mNoticeContext?.noticeLogger?.let { it.noticeState = it.sdkContext.noticeState }
        mNoticeContext?.geoTriggerHandler?.let { it.noticeState = it.sdkContext.noticeState }
        mNoticeContext?.noticeResourceManager?.updateState(sdkThread)

        // A null context returns before oldState is touched, so the stored previous state is kept.
        val noticeState = mSdkContext?.noticeState ?: return

        // Example: oldState false with the state now true fetches the token; true then true does
        // nothing, and true then false clears the token.
        if (oldState == false && noticeState) {
            // getLooper returns null for a thread that has not started or has quit; the return
            // then also skips updating oldState, so the transition is tried again on the next
            // call.
            val looper = sdkThread.getLooper() ?: return
            val handler = Handler(looper)
            handler.post {

                try {
                    val threadName = Thread.currentThread().name
                    mSdkContext?.let { updateDeviceToken(it) }
                } catch (e: Exception) {
                    val msg = e.message
                }
            }
        } else if (oldState && noticeState == false) {
            val looper = sdkThread.getLooper() ?: return
            val handler = Handler(looper)
            handler.post {

                try {
                    // Storing null removes the token while notices are off.
                    mSdkContext?.userDataAccessor?.setDeviceToken(null)
                } catch (e: Exception) {
                    val msg = e.message
                }
            }
        }
        // Stored only after a transition has been posted or found unnecessary.
        oldState = noticeState

    }

    /**
     * updateDeviceToken
     * @param sdkContext PP3CSDKContextIF
     */
    internal fun updateDeviceToken(sdkContext: PP3CSDKContextIF): Boolean {
        // The class-wide lock makes each fetch-and-store finish before another caller starts one.
        // The method returns false on the sentinel without storing anything, and true after
        // storing the token.
        synchronized(syncObj) {
            val deviceToken = NoticeChannelUtil.fetchDeviceToken(sdkContext.applicationContext, sdkContext)
            if ("device_token_error" == deviceToken) {
                return false
            }
            sdkContext.userDataAccessor.setDeviceToken(deviceToken)
        }
        return true
    }

    /**
     * callNotificationClick
     * @param intent Intent
     */
    fun callNotificationClick(intent: Intent) {
        // Android 12 and later only; onNotificationClickReceive covers earlier versions, so for
        // any given device exactly one of the two paths acts.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            return
        }
        mNoticeControllerHandler?.post {
            try {
                val now_notification_action_id = intent.getStringExtra("jp.evvetro.ppsdk3.android.notice.notification_action_id")
                val old_notification_action_id = mSdkContext?.sharePreferenceAccessor?.getString("jp.evvetro.ppsdk3.android.notice.notification_action_id", "")
                // Duplicate suppression: the same action id delivered twice, such as "a" then "a",
                // runs the click handling only once.
                if (now_notification_action_id == old_notification_action_id) {
                    return@post
                }
                // The id is saved before handling, so if onNotificationClick throws, the same id
                // is not handled again.
                mSdkContext?.sharePreferenceAccessor?.putString("jp.evvetro.ppsdk3.android.notice.notification_action_id", now_notification_action_id)
                onNotificationClick(intent)
            } catch (e: java.lang.Exception) {
                val msg = e.message
            }
        }
    }

    /**
     * init
     */
    fun init(sdkContext: PP3CSDKContextIF) {
        this.mSdkContext = sdkContext

        // The notice context must exist before the tasks are built, because both take it.
        mNoticeContext = NoticeContext(sdkContext)

        mSdkContext?.let {
            mDeleteNoticeEventTask = DeleteNoticeEventTask(it, mNoticeContext!!)
            mUpdateDeviceTokenTask = UpdateDeviceTokenTask(it, mNoticeContext!!, this)
            mDeleteNoticeEventTask?.let { it1 -> it.taskManager?.addTask(it1, false) }
            mUpdateDeviceTokenTask?.let { it1 -> it.taskManager?.addTask(it1, false) }
        }

        mSdkContext?.setNoticeContext(mNoticeContext)

        // The thread starts last; anything posted before this point is dropped because the handler
        // is still null.
        mNoticeControllerThread = HandlerThread(NOTICE_CONTROLLER_THREAD_NAME)
        mNoticeControllerThread?.start()
        mNoticeControllerHandler = mNoticeControllerThread?.getLooper()?.let { Handler(it) }
    }

    /**
     * onMessageReceived
     */
    fun onMessageReceived(message: RemoteMessage) {

        mNoticeControllerHandler?.post {
            try {

                // The state is checked when the message is processed on the controller thread, not
                // when it was received.
                val noticeState = mSdkContext?.noticeState ?: false
                if (noticeState) {
                    mNoticeContext?.geoTriggerHandler?.onRemotePushNotification(message)
                }

            } catch (e: Exception) {
                val msg = e.message
            }
        }
    }

    /**
     * onNotificationClickReceive
     * @param intent Intent
     */
    fun onNotificationClickReceive(intent: Intent) {
        // Below Android 12 only; only intents whose proc kind is "doNoticeTap" lead to click
        // handling.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return
        }
        mNoticeControllerHandler?.post {
            try {
                val noticeServiceProcKind = intent.getStringExtra("noticeServiceProcKind")
                if (noticeServiceProcKind == "doNoticeTap") {
                    onNotificationClick(intent)
                }
            } catch (e: java.lang.Exception) {
                val msg = e.message
            }
        }
    }

    companion object {
        /**
         * Shared lock used by updateDeviceToken across every caller.
         */
        private val syncObj = Object()

        internal var instance: PP3NNoticeController? = null

        /**
         * getInstance
         * @return PP3NNoticeController
         */
        @Synchronized
        fun getInstance(): PP3NNoticeController {
            if (instance == null) {
                instance = PP3NNoticeController()
            }
            return instance!!
        }

        const val DEVICE_TOKEN_UPDATE_TIME_KEY = "device_token_update_time"

        /**
         * 60 * 60 * 24 evaluates to 86400.
         */
        const val DEVICE_TOKEN_UPDATE_INTERVAL = 60 * 60 * 24

        const val ACTION_NOTICE_CLICK = "jp.co.evvetro.ppsdk.notice.action.PP_NOTICE_CLICK"

        /**
         * Name of the temporary thread that receives the click broadcast result.
         */
        const val NOTICE_CLICK_CHECK_WAIT = "PPSDK3N:NoticeController_ClickCheckWait"
        private const val NOTICE_CONTROLLER_THREAD_NAME = "PPSDK3N:NoticeController"
    }
}

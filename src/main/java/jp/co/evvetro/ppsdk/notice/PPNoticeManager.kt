/*
 * Static entry points that an app calls from its Firebase Messaging service and from its
 * notification-click activity. Before fetching the controller from NoticeControllerProvider, each
 * method calls PPSDKManager.sharedManager(context), marked in the code as SDK initialization.
 * onMessageReceived decides whether a message belongs to the SDK and forwards it, onNewToken and
 * onNoticeClick forward to the controller, and the remaining three callbacks only write debug logs
 * when an SDK context is available.
 */
package jp.co.evvetro.ppsdk.notice

import android.content.Context
import android.content.Intent
import android.text.TextUtils
import com.google.firebase.messaging.RemoteMessage
import jp.co.evvetro.ppsdk.core.PPSDKManager
import jp.co.evvetro.ppsdk.notice.control.NoticeControllerProvider
import kotlin.jvm.JvmStatic

/**
 * オート通知（リッチプッシュ）で連携用クラス
 */
object PPNoticeManager {
    /**
     * FCMから通知を受信した使用に呼び出す
     *
     * @param context コンテキスト
     * @param message 通知に含まれるメッセージ
     * @return true：SDK宛ての通知、false：SDK以外の通知
     */
    @JvmStatic
    fun onMessageReceived(context : Context, message : RemoteMessage) : Boolean {
        // SDKマネージャーの初期化
        PPSDKManager.sharedManager(context)

        // FCMから通知を受信した使用に呼び出す
        val controller = NoticeControllerProvider.getController()
        // A message counts as the SDK's only when it comes straight from the configured sender ID
        // or through one of its topics.
        val from = message.from
        // With sender ID 123, from must equal 123 or begin with /topics/123_. Without a configured
        // ID the prefix becomes /topics/_.
        val firebaseSenderID = controller.mSdkContext?.appSettingAccessor?.firebaseSenderID ?: ""
        // トピック経由で配信された通知の送信元プレフィックス
        val topicPrefix = "/topics/" + firebaseSenderID + "_"
        // A null or empty sender is treated as not the SDK's.
        if (TextUtils.isEmpty(from)) {
            return false
        }
        // from is non-null here because the isEmpty check above returns on null.
        if (from != firebaseSenderID && !from!!.startsWith(topicPrefix)) {
            return false
        }
        // A message from the SDK's sender with an empty data map is still reported as the SDK's
        // (true) but is not passed to the controller.
        if (message.data.isEmpty()) {
            return true
        }

        // デバッグログ
        controller.mSdkContext?.debugLogGenerator?.generateDebugLog("debug", "通知IF onMessageReceived", null)

        // Only messages that pass both sender checks and carry data reach the controller.
        controller.onMessageReceived(message)
        return true
    }

    /**
     * トークン変更時に呼び出す
     *
     * @param context コンテキスト
     */
    @JvmStatic
    fun onNewToken(context : Context) {
        // SDKマネージャーの初期化
        PPSDKManager.sharedManager(context)

        // トークン変更時に呼び出す(SDK内でトークン登録)
        val controller = NoticeControllerProvider.getController()

        val sdkContext = controller.mSdkContext
        if (sdkContext != null) {
            // デバッグログ
            sdkContext.debugLogGenerator?.generateDebugLog("debug", "通知IF onNewToken", null)
        }

        // Runs even when mSdkContext is null; only the log line depends on it.
        controller.onNewToken()
    }

    /**
     * ユーザーの通知をクリックした急ごとに呼び出す
     *
     * @param intent 通知クリック時に起動された通知クリック用のActivityのIntent
     * @param context コンテキスト
     * @return true：プロファイルパスポートSDKで処理した、false：プロファイルパスポートSDK以外の通知
     */
    @JvmStatic
    fun onNoticeClick(intent : Intent?, context : Context) : Boolean {
        // A null intent returns false before any SDK initialization.
        if (intent == null) {
            return false
        }
        // SDKマネージャーの初期化
        PPSDKManager.sharedManager(context)

        // ユーザーの通知をクリックした急ごとに呼び出す
        var action = intent.action
        // Only intents with this exact action are handed to the controller; any other click
        // returns false so the app can handle it.
        if (TextUtils.equals(action,"jp.co.evvetro.ppsdk.notice.action.PP_NOTICE_CLICK")) {
            // SDK生成した通知
            val controller = NoticeControllerProvider.getController()
            controller.callNotificationClick(intent)
            return true
        } else {
            // SDK生成した通知ではない
            return false
        }
    }

    /**
     * FCM SDKの FirebaseMessagingServiceで通知受信失敗した場合に呼び出す
     *
     * @param context コンテキスト
     */
    @JvmStatic
    fun onDeletedMessages(context : Context) {
        // SDKマネージャーの初期化
        PPSDKManager.sharedManager(context)

        // 通知受信失敗
        val controller = NoticeControllerProvider.getController()

        // onDeletedMessages does nothing beyond this log line.
        val sdkContext = controller.mSdkContext
        if (sdkContext != null) {
            // デバッグログ
            sdkContext.debugLogGenerator?.generateDebugLog("debug", "通知IF onDeletedMessages", null)
        }
    }

    /**
     * FCM SDKで通知送信成攻した際に呼び出す
     *
     * @param msgId Firebase Notificationsに対してアップストリームメッセージを送信します
     * @param context コンテキスト
     */
    @JvmStatic
    fun onMessageSent(msgId: String, context: Context) {
        // SDKマネージャーの初期化
        PPSDKManager.sharedManager(context)

        // 送信成攻
        val controller = NoticeControllerProvider.getController()

        // Logs the message ID only; no other action follows.
        val sdkContext = controller.mSdkContext
        if (sdkContext != null) {
            // デバッグログ
            sdkContext.debugLogGenerator?.generateDebugLog("debug", "通知IF onMessageSent[$msgId]", null)
        }
    }

    /**
     * FCM SDKで通知送信失敗した際に呼び出す
     *
     * @param msgId Firebase Notificationsに対してアップストリームメッセージを送信します
     * @param exception 遭遇したエラーに関する情報
     * @param context コンテキスト
     */
    @JvmStatic
    fun onSendError(msgId: String, exception: Exception, context: Context) {

        // SDKマネージャーの初期化
        PPSDKManager.sharedManager(context)

        // 送信失敗
        val controller = NoticeControllerProvider.getController()

        // Logged at error level, with the exception's string form placed next to the message ID.
        val sdkContext = controller.mSdkContext
        if (sdkContext != null) {
            // デバッグログ
            sdkContext.debugLogGenerator?.generateDebugLog("error", "通知IF onSendError[$msgId : $exception]", null)
        }
    }
}

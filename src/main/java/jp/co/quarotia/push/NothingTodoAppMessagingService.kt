package jp.co.quarotia.push

import android.util.Log

import jp.co.bradavio.AIBeaconSDK.AIFirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import io.repro.android.Repro

import app.nativebridge.FlutterChannelBridge
import app.storage.Preferences
import app.network.ReproTracker
import jp.co.evvetro.ppsdk.notice.PPNoticeManager

class NothingTodoAppMessagingService: AIFirebaseMessagingService() {
    companion object {
        private val TAG = NothingTodoAppMessagingService::class.java.simpleName
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        Log.d(TAG, "From: ${remoteMessage?.from},TO:${remoteMessage?.to},id:[${remoteMessage?.messageId}],type:${remoteMessage?.messageType}")
        // Repro is told of every message before any logging, with the raw data map even when it is
        // empty.
        Repro.markPushNotificationReceived(this, remoteMessage.data)
        // Only this service receives messaging events: the SDKs' own handling, each for its own sender.
        super.onMessageReceived(remoteMessage)
        PPNoticeManager.onMessageReceived(this, remoteMessage)

        // Check if message contains a data payload.
        if (remoteMessage.data.isNotEmpty()) {
            // The payload is only logged below.
        }
        Log.d(TAG, "Message data payload: [${remoteMessage.data}]")

        // Check if message contains a notification payload.
        remoteMessage.notification
        ?.let {
            Log.d(TAG, "Message Notification ${it.title}: ${it.body}")
        }
    }

    /**
     * Called if the FCM registration token is updated. Note that this is called when the FCM registration
     * token is initially generated.
     */
    override fun onNewToken(newToken: String) {
        // After the base call, the token goes to the Flutter side, then into preferences as the
        // registration id, then to Repro, in that order.
        super.onNewToken(newToken)
        Log.d(TAG, "@@@ FirebaseMessagingService#onNewToken")

        FlutterChannelBridge.getInstance(this).sendDeviceToken(newToken)
        Preferences.setGcmRegistrationId(applicationContext, newToken)
        ReproTracker.sendPushToken(newToken)
        PPNoticeManager.onNewToken(this)
    }
}

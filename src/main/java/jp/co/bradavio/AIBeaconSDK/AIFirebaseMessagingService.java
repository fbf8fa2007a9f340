/*
 * Receives Firebase Cloud Messaging callbacks for the beacon SDK, storing refreshed tokens and
 * turning incoming data messages into either a status-bar notification or a detail request.
 * onMessageReceived drops messages from the wrong sender, restores the shared AIBeaconManager, and
 * stops if push notifications are disabled. It then copies message, placeId and num into a Bundle.
 * The app status picks the route: BACKGROUND goes to AIBeaconManager.showNotificationBar, and any
 * other status starts AINotificationService with only placeId and num.
 */
package jp.co.bradavio.AIBeaconSDK;

import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * Firebase Cloud Messaging 用サービス
 */
public class AIFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * AILog.d outputs nothing, so this and the other lifecycle callbacks here have no visible
     * effect.
     */
    @Override
    public void onDeletedMessages() {
        AILog.d("invoke");
    }

    @Override
    public void onMessageSent(String msgId) {
        AILog.d("invoke");
        AILog.d("msgId = " + msgId);
    }

    @Override
    public void onSendError(String msgId, Exception exception) {
        AILog.d("invoke");
        AILog.d("msgId = " + msgId);
        AILog.d("exception = " + exception);
    }

    @Override
    public void onNewToken(String registrationToken) {
        AILog.d("invoke");
        AILog.d("token = " + registrationToken);

        // Hands every refreshed token to AIUtils.storeFcmRegistrationToken; no other work is done
        // here.
        AIUtils.storeFcmRegistrationToken(registrationToken);
    }

    /**
     * プッシュ通知を受け取った際に呼ばれるメソッド
     *
     * @param remoteMessage 受け取りプッシュ通知データ
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        AILog.d("invoke");
        AILog.d("remoteMessage = " + remoteMessage);

        String fcmSenderId = AIFCMHelper.getSenderId();
        String strFrom = remoteMessage.getFrom();
        AILog.d("fcmSenderId = " + fcmSenderId);
        AILog.d("from = " + strFrom);
        // Processing continues only when both IDs are non-empty and equal; e.g. sender ID "123"
        // with from "456" returns here without touching the manager.
        if (AIUtils.isEmpty(fcmSenderId) || AIUtils.isEmpty(strFrom) || !fcmSenderId.equals(strFrom)) {
            AILog.d("FCM Sender ID is not match");
            if (AIBeaconManager.sharedInstance().isDebugEnabled) {
                // FCM Sender IDが一致しない旨を通知（Debugモードの場合）
                String errMsg = "[DEBUG] FCM Sender ID is not match.";
                // A stack level of -1 makes AILog.w skip the caller prefix and log the text alone.
                AILog.w(errMsg, -1);
            }

            return;
        }

        final Map<String, String> data = remoteMessage.getData();
        AILog.d("data = " + data);

        AILog.d("restore AIBeaconManager");
        // Restores the shared manager from the application context before sharedInstance() is read
        // and its flags are checked.
        AIBeaconManager.restore(AIBeaconApplication.applicationContext);
        AIBeaconManager beaconManager = AIBeaconManager.sharedInstance();
        AILog.d("AIBeaconManager.sharedInstance = " + beaconManager);
        if (!beaconManager.isPushNotificationEnabled) {
            AILog.d("push notification is disabled");

            return;
        }

        // Filled from the data map with the fallbacks passed below: "" for message and placeId, 0
        // for num when a key is missing.
        Bundle bundle = new Bundle();

        // 通知メッセージ
        String notifyMsg = AIUtils.getStringFromMap(data, "message", "");
        AIUtils.putToBundle(bundle, "message", notifyMsg);

        // プレースID
        String placeId = AIUtils.getStringFromMap(data, "placeId", "");
        AIUtils.putToBundle(bundle, "placeId", placeId);

        // 通知識別番号
        int num = AIUtils.getIntFromMap(data, "num", 0);
        AIUtils.putToBundle(bundle, "num", num);


        String appName = AIUtils.getAppName(this, "AIBeacon");
        AILog.d("appName = " + appName);

        AIBeaconApplication.AppStatus appStatus = AIBeaconApplication.getAppStatus();
        AILog.d("appStatus = " + appStatus);
        // Only BACKGROUND shows the bar notification, titled with the app name (fallback
        // "AIBeacon") and using the manager's small icon; every other status takes the service
        // path.
        if (appStatus == AIBeaconApplication.AppStatus.BACKGROUND) {
            // バックグランド状態の場合は、通知バーに通知メッセージを表示
            AILog.d("is background");
            AIUtils.putToBundle(bundle, "title", appName);
            AIUtils.putToBundle(bundle, "smallIconId", beaconManager.notificationSmallIconId);
            AILog.d("options = " + bundle);
            AIBeaconManager.showNotificationBar(this, bundle);
        } else {
            // フォアグランド状態の場合は、通知詳細を表示するサービスを起動
            AILog.d("is foreground");
            // The service reads only placeId and num from its extras, so the message text is not
            // forwarded.
            Bundle extras = new Bundle();
            AIUtils.putToBundle(extras, "placeId", placeId);
            AIUtils.putToBundle(extras, "num", num);
            AILog.d("extras = " + extras);

            Intent notificationIntent = new Intent(this, AINotificationService.class);
            notificationIntent.setAction(AINotificationService.ACTION_SHOW_DETAIL);
            notificationIntent.putExtras(extras);

            AILog.d("notificationIntent = " + notificationIntent);

            startService(notificationIntent);
        }
    }
}

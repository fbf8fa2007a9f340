/*
 * Service that keeps the SDK running. onStartCommand restores AIBeaconManager when the system
 * restarts the service with a null intent or when the starter asks for it. From Android O it runs
 * as a foreground service with a settings notification when a one-shot flag in shared preferences
 * is set. It then calls the manager's run completion and returns START_STICKY, so a system restart
 * comes back with a null intent and reaches the restore path. onDestroy stops monitoring and
 * clears the manager's serviceIntent.
 */
package jp.co.bradavio.AIBeaconSDK;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;

/**
 * AIBeacon 用の Service クラス
 */
public class AIBeaconService extends Service {

    @Override
    public IBinder onBind(Intent intent) {

        AILog.d("invoke");

        // Binding is not supported; returning null gives clients no binder.
        return null;
    }

    @Override
    public void onCreate() {

        AILog.d("invoke");
    }

    @Override
    public void onDestroy() {

        AILog.d("invoke");

        AIBeaconManager aiBeaconManager = AIBeaconManager.sharedInstance();
        
        AILog.d("AIBeaconManager.sharedInstance = " + aiBeaconManager);

        aiBeaconManager.stopAiBeaconMonitoring(false);

        aiBeaconManager.serviceIntent = null;
    }

    @Override
    public void onRebind(Intent intent) {

        AILog.d("invoke");

        AILog.d("intent = " + intent);
    }

    @SuppressLint("ApplySharedPref")
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        AILog.d("invoke");

        AILog.d("intent = " + intent + ", flags = " + flags + ", startId = " + startId);

        boolean isRestoreAiBeaconManager = false;

        if (null == intent) {

            // サービス自動再開
            AILog.d("restart service by system");

            // A sticky service recreated by the system gets a null intent, so manager state is
            // restored in that case as well.
            isRestoreAiBeaconManager = true;
        } else if (intent.hasExtra("isRestoreAiBeaconManager")) {

            isRestoreAiBeaconManager = intent.getBooleanExtra("isRestoreAiBeaconManager", false);
        }

        AILog.d("isRestoreAiBeaconManager = " + isRestoreAiBeaconManager);

        if (isRestoreAiBeaconManager) {

            AILog.d("restore AIBeaconManager");

            // Uses the context stored by AIBeaconApplication.setup, and runs before sharedInstance
            // is read below.
            AIBeaconManager.restore(AIBeaconApplication.applicationContext);
        }

        AIBeaconManager aiBeaconManager = AIBeaconManager.sharedInstance();

        // background execution limits workaround
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            AILog.d("background execution limits workaround");

            Context context = AIBeaconManager.getContext();

            if (null == context) {

                AILog.d("error: context is null");

                // Run completion is performed on this early path as well as the normal one.
                // START_NOT_STICKY stops the system from recreating a service that had no context.
                aiBeaconManager.performAiBeaconServiceRunCompletion();

                stopSelf();

                return START_NOT_STICKY;
            }

            // フォアグラウンドサービスとして実行するかを取得
            SharedPreferences sharedPreferences = AIUtils.getSharedPreference(context);

            boolean isForegroundService = false;

            if (null != sharedPreferences) {

                // The flag is false when preferences are unavailable or the key is absent.
                isForegroundService = sharedPreferences.getBoolean(AIBeaconManager.KEY_FOREGROUND_SERVICE, false);
            }

            // 取得したフラグを削除
            if (null != sharedPreferences) {

                // commit writes synchronously, which is what the ApplySharedPref suppression
                // covers. Removing the flag limits it to this start, so a later restart does not
                // go to the foreground unless the flag is set again.
                sharedPreferences.edit().remove(AIBeaconManager.KEY_FOREGROUND_SERVICE).commit();
            }

            AILog.d("isForegroundService = " + isForegroundService);

            if (isForegroundService) {

                AILog.d("start foreground");

                String contentTitle = String.format("「%s」のサービスが実行中です",  AIUtils.getAppName(context, ""));
                String contentText = "タップして設定を表示";

                int smallIconId = aiBeaconManager.notificationSmallIconId;
                Intent intentNotification = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intentNotification.setData(AIUtils.getPackageNameUri(context, ""));

                // Tapping the notification opens the app's details page in system settings.
                // FLAG_UPDATE_CURRENT refreshes an existing PendingIntent with request code 1, and
                // FLAG_IMMUTABLE keeps its intent from being changed by the receiver.
                PendingIntent pendingIntent = PendingIntent.getActivity(context,
                        1, intentNotification, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                Notification notification;

                AIBeaconManager.createNotificationChannel(context, "aibeacon_foreground_service", "フォアグラウンドサービス通知");

                // The channel id is passed only from O_MR1; on O itself an empty string goes in
                // its place.
                notification = AIBeaconManager.createNotification(context, contentTitle, contentText, smallIconId, null, pendingIntent,
                        (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) ? "aibeacon_foreground_service" : "");

                // The notification id is fixed at 1, so each foreground start reuses the same
                // notification slot.
                startForeground(1, notification);
            } else {

                AILog.d("not foreground service");
            }
        }

        aiBeaconManager.performAiBeaconServiceRunCompletion();

        // START_STICKY lets the system recreate the service after it is killed and call this
        // method again with a null intent.
        return START_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {

        AILog.d("invoke");

        AILog.d("intent = " + intent);

        // true を返して、次回の再バインド時に onRebind が呼ばれるようにする
        return true;
    }
}

/*
 * Handles push messages received as broadcasts. onMessage accepts only those whose "from" extra
 * equals the metadata value QuarotiaFlutterApplication.getMetaValue returns for PushReceiver's
 * project number key, and aborts the rest. A non-blank message opens QuarotiaNotificationActivity
 * directly when this app's task is in front. Otherwise it is posted as a status-bar notification
 * that opens the same activity when tapped. The registration and error callbacks inherited from
 * AbstractBroadcastReceiver do nothing.
 */
package jp.co.valnonix.quarotia.push;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import notification.NotificationChannelBuilder;

import app.network.Utils;
import app.push.NotificationBuilders;

import app.strings.AppResources;
import jp.co.quarotia.QuarotiaFlutterApplication;
import jp.co.quarotia.push.PushReceiver;

import java.util.List;

public class QuarotiaBroadcastReceiver extends AbstractBroadcastReceiver {

    public static String getTopActivityClassName(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        // アクティビティ実行スタック上の最上位クラス
        List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
        // Reads the top activity of the first running task; showNotification calls this only after
        // isAppInForeground has found that list non-empty.
        ComponentName componentName = taskInfo.get(0).topActivity;
        return componentName.getClassName();
    }

    public static boolean isAppInForeground(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(
                Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> info = activityManager.getRunningTasks(1);

        // No running task counts as background.
        if (info.isEmpty()) {
            return false;
        }

        // Foreground means the top activity of the first task belongs to this package, compared
        // ignoring case, and the process is in the foreground: the own task is listed in the
        // background too.
        return info.get(
                0).topActivity.getPackageName().equalsIgnoreCase(context.getPackageName())
                && Utils.Companion.isAppInForeground(context);
    }

    public static void showNotification(Context context, Intent receivedIntent) {
        int icon = AppResources.ic_launcher;
        String message = receivedIntent.getStringExtra("message");
        Log.d("QuarotiaBroadcastRecei", "message=" + message);
        // Blank messages are dropped: "  " trims to length 0, so nothing is shown or started.
        if (message != null && message.trim().length() > 0) {
            PendingIntent contentIntent;
            if (isAppInForeground(context)) {
                Log.v("QuarotiaBroadcastRecei", "foreground");
                Intent messageIntent = new Intent(context, QuarotiaNotificationActivity.class);
                messageIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                String ticketType = receivedIntent.getStringExtra("ticket_type");
                messageIntent.putExtra("message", message);
                messageIntent.putExtra("ticketType", ticketType);
                // Only the foreground path records the top activity class; the background intent
                // omits "parent", which QuarotiaNotificationActivity then treats as "".
                messageIntent.putExtra("parent", getTopActivityClassName(context));
                context.startActivity(messageIntent);

            } else {
                Log.v("QuarotiaBroadcastRecei", "background");

                Intent messageIntent = new Intent(context, QuarotiaNotificationActivity.class);
                messageIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                String ticketType = receivedIntent.getStringExtra("ticket_type");
                messageIntent.putExtra("message", message);
                messageIntent.putExtra("ticketType", ticketType);
                String title = "サンプル";
                String alertMessage = message;
                long when = System.currentTimeMillis(); // 通知時刻

                NotificationManager mNotificationManager = (NotificationManager) context
                        .getSystemService(Context.NOTIFICATION_SERVICE);
                // Request code 0 with FLAG_CANCEL_CURRENT cancels the previous PendingIntent, so
                // only the latest message's extras reach the activity; FLAG_IMMUTABLE keeps other
                // senders from filling in changes.
                contentIntent = PendingIntent.getActivity(
                        context, 0, messageIntent, PendingIntent.FLAG_CANCEL_CURRENT|PendingIntent.FLAG_IMMUTABLE);

                Notification.Builder builder = null;
                // Android 8.0 and later require a channel; re-creating an existing one with the
                // same settings does nothing, so repeating this on every message is harmless.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                    String channelId = "fcm_default_channel";
                    String description = "description";
                    NotificationChannel channel = NotificationChannelBuilder.create(channelId, channelId, NotificationManager.IMPORTANCE_HIGH);
                    channel.setDescription(description);
                    channel.setShowBadge(true);
                    channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                    mNotificationManager.createNotificationChannel(channel);
                    builder = NotificationBuilders.createBuilder(context, channelId);
                } else {
                    // Earlier versions build the notification without a channel.
                    builder = new Notification.Builder(context);
                }
                Notification notification = builder.setSmallIcon(icon) // アイコン。ステータスバーに小さく表示される。
                        .setTicker(alertMessage) // 通知ステータスバーに表示される文字列
                        .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
                        .setAutoCancel(true)
                        .setContentText(alertMessage)
                        .setContentTitle(title) // 通知タイトル
                        .setWhen(when)
                        .setContentIntent(contentIntent)
                        .getNotification();
                // The fixed ID 1 makes each new notification replace the one before it instead of
                // stacking.
                mNotificationManager.notify(1, notification);
            }
        }
    }

    @Override
    public void onRegistered(Context context, String registrationId) {

    }

    @Override
    public void onUnregistered(Context context) {

    }

    @Override
    public void onMessage(Context context, Intent intent) {
        String from = intent.getStringExtra("from");
        Log.d("QuarotiaBroadcastRecei", "from=" + from);
        // A missing or non-matching "from" aborts the broadcast, which for an ordered broadcast
        // stops delivery to lower-priority receivers.
        if (from != null && from.equals(QuarotiaFlutterApplication.getMetaValue(context, PushReceiver.Companion.getProjectNumberKey()))) {
            showNotification(context, intent);
        } else {
            abortBroadcast();
        }
    }

    @Override
    public void onError(Context context, String errorId) {

    }

}

/*
 * Routes incoming push intents to one of three displays. Messages with a ticket_type go to
 * QuarotiaBroadcastReceiver. Messages whose sender equals the project number read from app
 * metadata become an in-app alert activity while the app is in the foreground, and a system
 * notification otherwise. Messages that match neither rule are dropped. The notification uses a
 * fixed tag and id, which PushDialogFragment also uses to cancel it.
 */
package app.push;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import jp.co.quarotia.QuarotiaFlutterApplication;
import jp.co.quarotia.push.PushReceiver;
import jp.co.valnonix.quarotia.push.AlertCustomActivityQuarotia;
import jp.co.valnonix.quarotia.push.CustomGrowthPushNotificationIntent;
import jp.co.valnonix.quarotia.push.QuarotiaBroadcastReceiver;

import notification.NotificationChannelBuilder;

public class GrowthPushReceiver extends pushhandler.PushReceiveHandler {

    public GrowthPushReceiver() {
        // PushLaunchReceiver becomes the callback that showAlert later hands to the alert
        // activity, so a confirmed alert is resolved into a deep link.
        setCallback(new PushLaunchReceiver());
        Log.d("debugReceiver","triggered");
    }

    /**
     * Returns whether the top activity of the running task belongs to this application and its
     * process is in the foreground.
     */
    public static boolean isAppInForeground(final Context context) {
        return QuarotiaBroadcastReceiver.isAppInForeground(context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String from = intent.getStringExtra("from");
        String ticket_type = intent.getStringExtra("ticket_type");

        Log.d("debugReceiver#onReceive", "from=" + from + ", ticket_type=" + ticket_type);

        // ticket_type takes priority over the sender check. A message carrying both always goes to
        // QuarotiaBroadcastReceiver and is never shown by this class.
        if (ticket_type != null) {
            QuarotiaBroadcastReceiver.showNotification(context, intent);
        } else if (from != null && from.equals(QuarotiaFlutterApplication.getMetaValue(context, PushReceiver.Companion.getProjectNumberKey()))) {
            // In the foreground a dialog appears over the current screen; in the background a tray
            // notification is posted instead.
            if (isAppInForeground(context)) {
                this.showAlert(context, intent);
            } else {
                this.postNotification(context, intent);
            }
        }
    }

    @Override
    public void showAlert(Context context, Intent intent) {
        Log.d("debugReceiver","should Show");

        if (null == context)
            return;
        if (null == intent)
            return;
        if (null == intent.getExtras())
            return;

        // The alert activity is started with every extra of the push plus showDialog=true.
        Intent newIntent = new Intent(context, AlertCustomActivityQuarotia.class);

        newIntent.putExtras(intent.getExtras());
        newIntent.putExtra("showDialog", true);
        // NEW_TASK is needed because this context may not be an activity. NO_HISTORY keeps the
        // alert out of the back stack once the user leaves it.
        newIntent.setFlags(
                Intent.FLAG_ACTIVITY_NO_HISTORY |
                Intent.FLAG_ACTIVITY_NEW_TASK);

        // Set listener
        AlertCustomActivityQuarotia.setListener(getCallback());

        // The listener is stored before the start because PushDialogFragment reads it back through
        // the static getListener when OK is pressed.
        context.startActivity(newIntent);
    }

    public void postNotification(Context context, Intent intent) {
        Log.d("debugReceiver","wrong way");
        if (null == context) {
            return;
        }

        if (null == intent) {
            return;
        }

        if (null == intent.getExtras()) {
            return;
        }

        // Any exception from channel setup or posting is caught and dropped, so a failure leaves
        // no notification and logs no error.
        try {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Channels exist only from Android 8.0 (API 26). This id must equal the one passed
                // to NotificationCompat.Builder in buildNotification.
                NotificationChannel channel = NotificationChannelBuilder.create("fcm_default_channel", "fcm_default_channel", NotificationManager.IMPORTANCE_HIGH);

                channel.setDescription("description");
                channel.setShowBadge(true);
                channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                notificationManager.createNotificationChannel(channel);
            }

            // The package-based tag plus the fixed id 1 make each new push replace the previous
            // notification instead of stacking. PushDialogFragment cancels with the same pair.
            notificationManager.notify("GrowthPush" + context.getPackageName(), 1, this.buildNotification(context, intent.getExtras()));
        } catch (Exception e) {
            // NOP
        }
    }

    public final Notification buildNotification(Context context, Bundle extras) {
        PackageManager pm = context.getPackageManager();
        ApplicationInfo info;
        int icon = 0;
        String applicationName;
        String message;
        boolean sound = false;
        Intent newIntent;
        PendingIntent contentIntent;

        // If the package lookup fails, icon stays 0 and the title and ticker are empty.
        try {
            info = pm.getApplicationInfo(context.getPackageName(), 0);
            icon = info.icon;
            applicationName = pm.getApplicationLabel(info).toString();
        } catch (PackageManager.NameNotFoundException e) {
            applicationName = "";
        }

        message = extras.getString("message");
        if (extras.containsKey("sound")) {
            // Boolean.parseBoolean is true only for "true", ignoring case. A null or any other text
            // gives false.
            sound = Boolean.parseBoolean(extras.getString("sound"));
        }

        // Tapping the notification opens CustomGrowthPushNotificationIntent with all of the push
        // extras.
        newIntent = new Intent(context, CustomGrowthPushNotificationIntent.class);
        newIntent.putExtras(extras);
        newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // FLAG_ONE_SHOT lets a tap fire the pending intent only once. FLAG_UPDATE_CURRENT puts this
        // message's extras into a pending intent still held by an earlier notification.
        contentIntent = PendingIntent.getActivity(context, 0, newIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "fcm_default_channel");

        builder.setTicker(applicationName);
        builder.setSmallIcon(icon);
        builder.setContentTitle(applicationName);
        builder.setContentText(message);
        builder.setContentIntent(contentIntent);
        builder.setWhen(System.currentTimeMillis());
        builder.setAutoCancel(true);

        // Sound, vibration and lights are requested together, and only when the payload's sound is
        // true and the VIBRATE permission is held. Otherwise no defaults are set.
        if (sound && app.permission.PermissionUtils.isGranted(context, Manifest.permission.VIBRATE)) {
            builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
        }

        return builder.build();
    }
}

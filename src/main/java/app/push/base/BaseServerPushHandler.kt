/*
 * Turns an incoming push intent into either a direct call on the running main activity or a system
 * notification. Subclasses decide in handlePush whether an intent is theirs and then call
 * dispatchPush, which checks the app state. In the foreground with a registered MainActivity, the
 * message and parameters go to onServerPush. Otherwise handleBackgroundPush wraps the parameters
 * with buildPushParams, and showNotification posts what buildNotification returns. The createdAt
 * timestamp is shared state: it becomes the handler id inside the wrapped parameters and the
 * request code of the tap intent.
 */
package app.push.base

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.graphics.drawable.Icon
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.os.Build
import android.os.Bundle
import android.util.Log
import androidx.core.app.NotificationCompat
import app.network.AppState
import app.network.Utils
import app.permission.PermissionUtils
import app.strings.AppResources
import jp.co.quarotia.QuarotiaFlutterApplication
import jp.co.quarotia.activity.DummyNotificationReceiverActivity
import jp.co.quarotia.activity.MainActivity
import org.json.JSONObject

abstract class BaseServerPushHandler: PushHandler {

    companion object {
        val TAG: String = "BaseServerPushHandler"
        /**
         * Manifest meta-data name read by getChannelId; its value is the channel id used both when
         * creating the channel and when building the notification.
         */
        private const val DEFAULT_CHANNEL_ID_KEY = "com.google.firebase.messaging.default_notification_channel_id"
        private const val MESSAGE_KEY = "message"
        /**
         * Keys of the JSON object built by buildPushParams, which travels as a string under
         * RECEIVED_PUSH_DATA_KEY in the tap intent.
         */
        const val NOTIFICATION_TYPE_KEY = "notification_typ"
        const val NOTIFICATION_MESSAGE_KEY = "notification_message"
        const val NOTIFICATION_HANDLER_ID_KEY = "notification_handler_id"
        const val NOTIFICATION_PARAMS_KEY = "notification_params"

        // 通知クリックでアクティビティに渡すPUSH情報のキー
        const val RECEIVED_PUSH_DATA_KEY = "received_server_push_data"
        /**
         * Public accessor that lets subclasses read the private MESSAGE_KEY.
         */
        fun getMessageKey(): String {
            return MESSAGE_KEY
        }

        fun getHandlerIdKey(): String {
            return NOTIFICATION_HANDLER_ID_KEY
        }

        fun getReceivedDataKey(): String {
            return RECEIVED_PUSH_DATA_KEY
        }
    }

    /**
     * Milliseconds at construction, fixed for the handler's lifetime, so every parameter set and
     * tap intent from one instance carries the same handler id and request code.
     */
    val createdAt = System.currentTimeMillis()

    /**
     * The base class claims no push; overrides return true only when they consumed the intent.
     */
    override fun handlePush(context: Context, intent: Intent): Boolean {
        return false
    }

    open fun showNotification(context: Context, intent: Intent, cachePrms: JSONObject) {
        // Any failure, including null extras reaching the !! below, is logged and swallowed, so
        // the caller sees no error and no notification appears.
        try {
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

            // Create the channel on O and later
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // The meta-data value serves as both channel id and visible name; re-creating an
                // existing id only updates its name and description, so the importance set here
                // applies when the channel is first created.
                val mNotificationChannel = NotificationChannel(
                        getChannelId(context),
                        getChannelId(context),
                        NotificationManager.IMPORTANCE_HIGH
                )
                mNotificationChannel.description = "description"
                mNotificationChannel.setShowBadge(true)
                mNotificationChannel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                notificationManager.createNotificationChannel(mNotificationChannel)
            }
            // This local TAG shadows the companion TAG only inside the try, so the catch still
            // logs under the companion TAG.
            val TAG = "GrowthPush" + context.packageName
            val notification = buildNotification(context, intent.extras!!, cachePrms)
            // With a fixed tag and id 1, each new notification replaces the one currently shown.
            notificationManager.notify(TAG, 1, notification)
        } catch (t: Throwable) {
            Log.e(TAG, "error occured", t)
        }
    }

    fun handleBackgroundPush(context: Context?, intent: Intent?, pushType: MessageType, pushParams: JSONObject) {
        // The null check makes the !! on extras in buildPushParams and buildNotification hold on
        // this path.
        if (context == null || intent == null || intent.extras == null) {
            Log.e(TAG, "cannot action cause context or intent or intent.extras is null")
            return
        }

        val serverPushParams: JSONObject = buildPushParams(intent, pushType, pushParams)
        Log.d(TAG, "@@@ generate server-push-params-for-bg:$serverPushParams")
        showNotification(context, intent, serverPushParams);
    }

    @Suppress("DEPRECATION")
    open fun buildNotification(context: Context, pushData: Bundle, cachePrms: JSONObject): Notification {
        val packageManager = context.packageManager
        var appName = ""
        var iconResourceId = 0

        try {
            val packageInfo = packageManager.getApplicationInfo(context.packageName, 0)
            iconResourceId = AppResources.push_ico
            appName = packageManager.getApplicationLabel(packageInfo).toString()
        } catch (e: PackageManager.NameNotFoundException) {
        }

        // Falls back to rpr_body only when message is null or empty: message "" with rpr_body "Hi"
        // gives "Hi", and if both are empty the content stays as read.
        var content = pushData.getString(MESSAGE_KEY)
        if (content.isNullOrEmpty()) {
            // messageが無い場合はrpr_bodyを使う
            val rprBody = pushData.getString("rpr_body", "")
            if (rprBody.isNotEmpty()) {
                content = rprBody
            }
        }
        var useSound = false
        // toBoolean enables sound only for "true" in any letter case, so "1" or "yes" leave it
        // off; sound also needs the VIBRATE permission below.
        if (pushData.containsKey("sound")) {
            useSound = pushData.getString("sound").toBoolean()
        }

        // 通知タップ時はDummyNotificationReceiverActivityを経由する
        val intent = Intent(context, DummyNotificationReceiverActivity::class.java)
        // The tap intent carries all original extras plus the serialized cachePrms under
        // RECEIVED_PUSH_DATA_KEY.
        intent.putExtras(pushData)
        intent.putExtra(RECEIVED_PUSH_DATA_KEY, cachePrms.toString())
        intent.action = Intent.ACTION_SEND
        @Suppress("DEPRECATION")
        intent.flags = Intent.FLAG_ACTIVITY_NO_HISTORY or
                Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP

        @Suppress("DEPRECATION")
        val pendingIntent = PendingIntent.getActivity(context, createdAt.toInt(), intent, PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        // On O and later the framework builder relies on channels; below O, NotificationCompat
        // uses the default flags instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val builder = Notification.Builder(context, getChannelId(context))
            builder.setTicker(appName)
            builder.setSmallIcon(iconResourceId)
            builder.setLargeIcon(Icon.createWithResource(context, AppResources.ic_launcher))
            builder.setContentTitle(appName)
            builder.setContentText(content)
            builder.setContentIntent(pendingIntent)
            builder.setWhen(System.currentTimeMillis())
            builder.setAutoCancel(true)
            if (useSound && PermissionUtils.isGranted(context, Manifest.permission.VIBRATE)) {
                // With sound on, the notification moves to the separate "cid" channel with lights,
                // vibration and the default notification sound, since on O and later the channel's
                // settings control the alert.
                val mNotificationChannel =
                        NotificationChannel("cid", "name", NotificationManager.IMPORTANCE_HIGH)
                mNotificationChannel.enableLights(true)
                mNotificationChannel.enableVibration(true)
                builder.setChannelId("cid")
                mNotificationChannel.setSound(
                        RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
                        AudioAttributes.Builder()
                                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                                .build()
                )
                (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(mNotificationChannel)
            }
            return builder.build()
        } else {
            val builder = NotificationCompat.Builder(context, getChannelId(context))
            builder.setTicker(appName)
            builder.setSmallIcon(iconResourceId)
            // A decoding failure only drops the large icon; the notification is still built.
            try {
                val bitmap = BitmapFactory.decodeResource(context.resources, AppResources.ic_launcher)
                builder.setLargeIcon(bitmap)
            } catch (throwable: Throwable) {
            }
            builder.setContentTitle(appName)
            builder.setContentText(content)
            builder.setContentIntent(pendingIntent)
            builder.setWhen(System.currentTimeMillis())
            builder.setAutoCancel(true)
            if (useSound && PermissionUtils.isGranted(context, Manifest.permission.VIBRATE)) {
                builder.setDefaults(
                        Notification.DEFAULT_SOUND or Notification.DEFAULT_VIBRATE
                                or Notification.DEFAULT_LIGHTS
                )
            }
            return builder.build()
        }
    }

    /**
     * Example: message "Hello" gives {"notification_typ": typeName, "notification_handler_id":
     * "1700000000000", "notification_message": "Hello", "notification_params": pushParams}; an
     * absent message becomes "".
     */
    fun buildPushParams(intent: Intent, pushType: MessageType, pushParams: JSONObject): JSONObject {
        val serverPushParams: JSONObject = JSONObject()

        serverPushParams.put(NOTIFICATION_TYPE_KEY, pushType.typeName)
        serverPushParams.put(NOTIFICATION_HANDLER_ID_KEY, createdAt.toString())
        serverPushParams.put(NOTIFICATION_MESSAGE_KEY, intent.extras!!.getString(MESSAGE_KEY, ""))
        serverPushParams.put(NOTIFICATION_PARAMS_KEY, pushParams)
        return serverPushParams
    }

    fun getChannelId(context: Context): String {
        // Reads the channel id from manifest meta-data under DEFAULT_CHANNEL_ID_KEY.
        return QuarotiaFlutterApplication.getMetaValue(context, DEFAULT_CHANNEL_ID_KEY)
    }

    /**
     * Returns null when the application is not QuarotiaFlutterApplication or no MainActivity is
     * registered on it.
     */
    fun getMainActivity(context: Context): MainActivity? {
        // アプリケーション
        val application = context.applicationContext
        val QuarotiaApp = (application is QuarotiaFlutterApplication)
        if (QuarotiaApp) {
            val controller: MainActivity? =
                    (application as QuarotiaFlutterApplication).mainActivity
            if (controller != null) {
                return controller
            }
        }
        return null
    }

    /**
     * msg is used only on the foreground path; the background path rereads the message from the
     * intent extras.
     */
    open fun dispatchPush(context: Context, intent: Intent, pushType: MessageType, msg: String, jsonPrms: JSONObject) {

        // フォアグランドの場合はMainActivityに渡す
        // バックグランドの場合はNotification処理
        val mainActivity = getMainActivity(context);
        if (isAppForeground(context) && mainActivity != null) {
            mainActivity.onServerPush(pushType, msg, jsonPrms);
        } else {
            handleBackgroundPush(context, intent, pushType, jsonPrms)
        }
    }

    fun isAppForeground(context: Context): Boolean {
        // Only AppState.FOREGROUND counts; every other state sends the push to the notification
        // path.
        return Utils.getAppState(context) == AppState.FOREGROUND
    }
}

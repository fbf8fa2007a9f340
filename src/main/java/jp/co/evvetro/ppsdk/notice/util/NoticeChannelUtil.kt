/*
 * Registers the notification channel and obtains the push device token. createNoticeChannel
 * creates the channel once, on API 26 and later, and names it through getNoticeTitle, which
 * prefers the configured notice label and otherwise uses the app label plus a fixed suffix.
 * fetchDeviceToken blocks on Firebase Messaging tasks. It returns null when notifications are off
 * and the string "device_token_error" on failures. When the token stored in user data differs from
 * the current one, it deletes the token and fetches a new one.
 */
package jp.co.evvetro.ppsdk.notice.util

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

import androidx.core.app.NotificationManagerCompat

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.messaging.FirebaseMessaging

import jp.co.evvetro.ppsdk.core.interfaces.PP3CSDKContextIF
import jp.co.evvetro.ppsdk.notice.l3.fcm.FcmServiceLocator

internal object NoticeChannelUtil {
  const val NOTICE_CHANNEL_ID = "jp.evvetro.ppsdk3.android.notice.ChannelId"

  @Throws(PackageManager.NameNotFoundException::class)
  fun createNoticeChannel(sdkContext: PP3CSDKContextIF) {
    // Channels exist only from API 26, so on older versions this call has no effect.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      val context = sdkContext.applicationContext
      val manager =
          context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

      //チャンネル有無確認
      if (manager.getNotificationChannel(NOTICE_CHANNEL_ID) == null) {
        //チャンネルが存在しない場合は作成
        val channel = NotificationChannel(NOTICE_CHANNEL_ID, getNoticeTitle(sdkContext),
                NotificationManager.IMPORTANCE_DEFAULT).apply {
              lockscreenVisibility = Notification.VISIBILITY_PRIVATE
            }
        // Creation is skipped when the ID already exists, so an existing channel keeps its name
        // and settings even if the notice label later changes.
        manager.createNotificationChannel(channel)
      }
    }
  }

  /**
   * Tasks.await blocks the calling thread and throws if called on the main thread; that throw is
   * caught below and turned into the error string, so call this from a background thread.
   */
  fun fetchDeviceToken(context: Context, sdkContext: PP3CSDKContextIF): String? {
    try {
      //通知設定の取得
      val manager: NotificationManagerCompat =
          NotificationManagerCompat.from(sdkContext.applicationContext)

      val areNotificationsEnabled: Boolean = manager.areNotificationsEnabled()
      // 通知がOFFの場合はデバイストークンを取得しない
      if (!areNotificationsEnabled) {
        return null
      }
      // サービスロケータを取得
      val locator = FcmServiceLocator()
      val services = locator.getServices(context, sdkContext)
      val firebaseMessaging = services.getService(FirebaseMessaging::class.java) as FirebaseMessaging

      var currentToken: String? = null
      try {
        //非同期の結果を同期的にawait
        val tokenTask: Task<String> = firebaseMessaging.token
        Tasks.await<String>(tokenTask)
        if (!tokenTask.isSuccessful) {
          return "device_token_error"
        }

        currentToken = tokenTask.result
      } catch (e: Exception) {
        sdkContext.debugLogGenerator.storeErrorLog(e)
        return "device_token_error"
      }

      // アプリ独自に保持しているデバイストークンを取得
      val previousToken: String? = sdkContext.userDataAccessor.deviceToken

      // A null stored token keeps the first token as it is. Only a stored token that differs from
      // the current one forces deleteToken and a second fetch, and a failure of that fetch also
      // yields the error string.
      if (previousToken != null && currentToken != previousToken) {
        // アプリ独自に保持しているデバイストークンが現在のデバイストークンと異なる場合
        try {
          //deleteToken()を実行して新規のtokenを発行する
          val deleteTokenTask: Task<Void> = firebaseMessaging.deleteToken()
          // A failed delete is ignored, and the token is fetched again anyway.
          Tasks.await<Void>(deleteTokenTask)
        } catch (e: Exception) {
        }

        try {
          //非同期の結果を同期的にawait
          val tokenTask: Task<String> = firebaseMessaging.token
          Tasks.await<String>(tokenTask)
          if (!tokenTask.isSuccessful) {
            currentToken = "device_token_error"
          } else {
            currentToken = tokenTask.result
          }
        } catch (e: Exception) {
          sdkContext.debugLogGenerator.storeErrorLog(e)
          currentToken = "device_token_error"
        }
      }

      return currentToken
    } catch (e: Exception) {
      // Failures outside the token calls, such as in the locator or the cast, also map to the
      // error string. Null is returned only when notifications are disabled.
      return "device_token_error"
    }
  }

  @Throws(PackageManager.NameNotFoundException::class)
  fun getNoticeTitle (sdkContext: PP3CSDKContextIF): String {
    val context = sdkContext.applicationContext

    try {
      return sdkContext.appSettingAccessor.noticeLabel
    } catch (e: RuntimeException) {
      //取得できない場合はアプリ名を使用
    }

    //アプリ名を取得する方式
    val applicationInfo = context.applicationInfo
    val stringId = applicationInfo.labelRes
    var appName: String
    // labelRes is 0 when the manifest label is a literal string, so the non-localized label is
    // used instead.
    if (stringId == 0) {
      appName = applicationInfo.nonLocalizedLabel.toString()
    } else {
      appName = context.getString(stringId)
    }
    return appName + "からのお知らせ"
  }
}

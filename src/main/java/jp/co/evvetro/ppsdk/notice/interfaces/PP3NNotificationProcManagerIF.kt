/*
 * Declares the contract for a notification processing manager: handle an incoming remote push
 * message, and follow SDK state changes using a given thread.
 */
package jp.co.evvetro.ppsdk.notice.interfaces

import android.content.pm.PackageManager
import android.os.HandlerThread
import com.google.firebase.messaging.RemoteMessage
import org.json.JSONException

interface PP3NNotificationProcManagerIF {
    @Throws(PackageManager.NameNotFoundException::class, InterruptedException::class, JSONException::class)
    fun onRemotePushNotification(message: RemoteMessage)

    fun updateState(sdkThread: HandlerThread)
}

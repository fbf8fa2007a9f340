package jp.co.evvetro.ppsdk.notice.l3.fcm

import android.content.Context
import com.google.firebase.FirebaseApp
import jp.co.evvetro.ppsdk.core.interfaces.PP3CSDKContextIF

/** The Firebase services of the app's Firebase app; throws IllegalStateException when there is none. */
class FcmServiceLocator {
    class Services(private val app: FirebaseApp) {
        fun getService(serviceClass: Class<*>): Any? = app.get(serviceClass)
    }

    fun getServices(context: Context, sdkContext: PP3CSDKContextIF): Services = Services(FirebaseApp.getInstance())
}

package urlscheme

import android.app.Activity
import android.content.Intent
import jp.co.quarotia.QuarotiaFlutterApplication
import jp.co.quarotia.activity.MainActivity

/**
 * The app's URL scheme. A link with it reaches the Dart side as handleDeepLink with the link's
 * query, at once when the app is ready, else when it starts.
 */
object UrlSchemeProvider {
    const val DEEPLINK_PARAMS_KEY = "deeplink_params"

    @JvmStatic
    fun getUrlScheme(): String = "quarotia"

    @JvmStatic
    fun handleUrlScheme(activity: Activity) {
        val data = activity.intent?.data ?: return
        if (data.scheme != getUrlScheme()) return
        val params = data.encodedQuery ?: ""
        val app = QuarotiaFlutterApplication.getApplication()
        val mainActivity = app?.mainActivity
        if (mainActivity != null && app.mainReady) {
            mainActivity.onDeepLink(params)
        } else {
            activity.startActivity(Intent(activity, MainActivity::class.java)
                .putExtra(DEEPLINK_PARAMS_KEY, params)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP))
        }
    }
}

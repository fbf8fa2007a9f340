/*
 * Shows an Android WebView inside Flutter as a platform view, driven over a method channel of its
 * own. The factory builds one instance per view id, and init configures the WebView and binds the
 * channel. A "setUrl" call from Flutter loads a page. dispose unbinds the channel and destroys the
 * WebView.
 */
package app.zennetia

import android.content.Context
import android.util.Log
import android.view.View
import android.webkit.WebSettings
import android.webkit.WebView
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.platform.PlatformView
import io.repro.android.Repro

class ZenneTia(context: Context, messenger: BinaryMessenger, id: Int) : PlatformView, MethodChannel.MethodCallHandler {
    companion object {
        /**
         * Every request from this WebView reports this fixed user agent instead of the WebView
         * default.
         */
        const val USER_AGENT = "Mozilla/5.0 (iPhone; CPU iPhone OS 8_3 like Mac OS X) AppleWebKit/600.14 (KHTML, like Gecko) Mobile/12F70"
    }
    private val webView: WebView
    private val channel: MethodChannel

    init {
        webView = WebView(context)
        val settings = webView.settings
        settings.javaScriptEnabled = true
        settings.loadWithOverviewMode = true
        settings.useWideViewPort = true
        settings.setGeolocationEnabled(true)
        settings.useWideViewPort = true
        settings.domStorageEnabled = true
        settings.userAgentString = USER_AGENT
        // With MIXED_CONTENT_NEVER_ALLOW, an https page cannot load http subresources.
        settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW

        // Each platform view gets its own channel, suffixed with the view id
        channel = MethodChannel(messenger, "plugins.quarotia.views/zennetia_$id")
        // The handler is bound during construction, so calls can arrive as soon as the view
        // exists.
        channel.setMethodCallHandler(this)
    }

    override fun getView(): View {
        // The same WebView instance is returned on every call.
        return webView
    }

    /**
     * Destroys the WebView, so it must not be used after this call; the view's channel stops taking calls.
     */
    override fun dispose() {
        channel.setMethodCallHandler(null)
        webView.destroy()
    }

    override fun onMethodCall(methodCall: MethodCall, result: MethodChannel.Result) {
        // Only "setUrl" is handled; any other method name is answered with notImplemented.
        when (methodCall.method) {
            "setUrl" -> loadUrl(methodCall, result)
            else -> result.notImplemented()
        }
    }

    private fun loadUrl(methodCall: MethodCall, result: MethodChannel.Result) {
        // A null or non-String argument makes this cast throw, and then result is never answered.
        val url = methodCall.arguments as String
        Repro.startWebViewTracking(webView, null)
        Log.d("WebView", "@@@ native WebView")
        webView.loadUrl(url)
        // Success is reported as soon as the load is issued, not when the page finishes loading.
        result.success(null)
    }

}

/*
 * Shows the disclosure page from the URL passed in the intent and calls the app back when the
 * activity finishes.
 */
package jp.co.evvetro.ppsdk.core.user_information_disclosure.view

import android.app.Activity
import android.os.Bundle
import android.webkit.WebView
import jp.co.evvetro.ppsdk.core.user_information_disclosure.DisclosureCallbackHolder

/** The disclosure page in a web view; closing it calls the app back. */
class PP3CUserInformationDisclosureWebViewActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val webView = WebView(this)
        setContentView(webView)
        intent.getStringExtra("INTENT_KEY_HTML_URL_PATH")?.let { webView.loadUrl(it) }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Only a finishing destroy calls back, so recreation on a configuration change does not.
        if (isFinishing) DisclosureCallbackHolder.close()
    }
}

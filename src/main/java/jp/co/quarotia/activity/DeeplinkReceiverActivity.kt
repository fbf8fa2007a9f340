/*
 * Receives a deep link, logs the launching intent's data URI, passes this activity to
 * UrlSchemeProvider.handleUrlScheme and then finishes, so the activity never stays on screen.
 */
package jp.co.quarotia.activity

import android.app.Activity
import android.os.Bundle
import android.os.PersistableBundle
import android.util.Log
import urlscheme.UrlSchemeProvider

class DeeplinkReceiverActivity : Activity() {

    companion object {
        const val TAG = "DeeplinkReceiverActivity"
    }

    fun handleDeeplink() {
        intent?.run {
            Log.d(TAG, "@@@ intent exists:[${this.data}]")
        } ?: let {
            Log.d(TAG, "@@@ intent is null")
        }
        // This call runs whether or not an intent exists, since the null branch above only logs.
        UrlSchemeProvider.handleUrlScheme(this)
        finish()
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        handleDeeplink()
    }

    override fun onCreate(savedInstanceState: Bundle?, persistentState: PersistableBundle?) {

        super.onCreate(savedInstanceState, persistentState)
        handleDeeplink()
    }
}

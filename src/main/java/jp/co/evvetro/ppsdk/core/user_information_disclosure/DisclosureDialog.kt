package jp.co.evvetro.ppsdk.core.user_information_disclosure

import android.app.Activity
import android.app.AlertDialog
import android.text.Html

/** The disclosure in a dialog; OK closes it and calls the app back. */
class DisclosureDialog(private val activity: Activity) {
    fun onLoadFinished(content: String?, error: Exception?) {
        val text = if (content != null) Html.fromHtml(content, Html.FROM_HTML_MODE_LEGACY) else error?.message ?: ""
        AlertDialog.Builder(activity)
            .setMessage(text)
            .setCancelable(false)
            .setPositiveButton(android.R.string.ok) { _, _ -> DisclosureCallbackHolder.close() }
            .show()
    }
}

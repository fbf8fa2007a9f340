/*
 * Adds the loaded disclosure as a white panel on top of the activity's content view, holding
 * scrolling text and an OK button; it adds views, so it runs on the UI thread.
 */
package jp.co.evvetro.ppsdk.core.user_information_disclosure

import android.app.Activity
import android.graphics.Color
import android.text.Html
import android.view.Gravity
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

/** The disclosure in a panel over the lower half of the screen; OK removes it and calls the app back. */
class DisclosureLowerHalfView(private val activity: Activity) {
    fun onLoadFinished(content: String?, error: Exception?) {
        val root = activity.findViewById<ViewGroup>(android.R.id.content)!!
        val panel = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Color.WHITE)
        }
        val text = TextView(activity).apply {
            setTextColor(Color.BLACK)
            // Content is rendered as HTML; with no content the error's message is shown, and empty
            // text when both are null.
            this.text = if (content != null) Html.fromHtml(content, Html.FROM_HTML_MODE_LEGACY) else error?.message ?: ""
        }
        // Height 0 with weight 1 gives the scroll view the space the button leaves.
        panel.addView(ScrollView(activity).apply { addView(text) }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        panel.addView(Button(activity).apply {
            setText(android.R.string.ok)
            setOnClickListener {
                root.removeView(panel)
                DisclosureCallbackHolder.close()
            }
        })
        // Half the screen height in pixels: 2400 gives a 1200-pixel panel pinned to the bottom.
        val height = activity.resources.displayMetrics.heightPixels / 2
        root.addView(panel, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height, Gravity.BOTTOM))
    }
}

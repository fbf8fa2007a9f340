/*
 * Handles notice callbacks from the PP SDK. A click is only logged, while a notice about to be
 * pushed is logged and has a builder created for its channel and built. Both callbacks return true
 * whatever the input.
 */
package jp.co.quarotia.ppsdk

import android.content.Context
import android.util.Log

import jp.co.evvetro.ppsdk.notice.PPNotice
import jp.co.evvetro.ppsdk.notice.PPNoticeReceiver

import app.push.NotificationBuilders

public class PPSDKNoticeReceiver : PPNoticeReceiver() {

    companion object {
        private val TAG = "PPSDKGeoEvent"
    }

    override fun noticeDidClick(context: Context?, notice: PPNotice): Boolean {
        Log.d(TAG, "noticeDidClick 通知受信:$notice")
        return true
    }

    override fun noticeWillPush(
        context: Context?,
        notice: PPNotice,
        channel: String?
    ): Boolean {
        Log.d(TAG, "noticeWillPush 通知受信:$notice, channel:$channel")
        // The context and channel are passed on as received, so either may be null here.
        val builder = NotificationBuilders.createBuilder(context, channel)
        builder.build()
        return true
    }
}

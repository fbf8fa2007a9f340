package jp.co.evvetro.ppsdk.notice.control

import jp.co.evvetro.ppsdk.core.interfaces.PP3CSDKContextIF
import jp.co.evvetro.ppsdk.notice.l3.db.NoticeEventRepository
import org.json.JSONException
import org.json.JSONObject
import java.util.Date

/** How many notices the app may post within a period: {"max_count": N, "period_seconds": S}. */
class AppFrequencyAccessor(private val sdkContext: PP3CSDKContextIF) {
    /** Keeps the data host's frequency file; false when it is not one. */
    fun setAppFrequency(json: String, updateTime: Long): Boolean = try {
        val frequency = JSONObject(json)
        frequency.getInt("max_count")
        frequency.getLong("period_seconds")
        sdkContext.sharePreferenceAccessor.putString("app_frequency", frequency.toString())
        sdkContext.sharePreferenceAccessor.putLong("app_frequency_time", updateTime)
        true
    } catch (e: JSONException) {
        false
    }

    /** Whether one more notice stays within the frequency (always, without one). */
    fun allowsPush(events: NoticeEventRepository): Boolean {
        val stored = sdkContext.sharePreferenceAccessor.getString("app_frequency", null) ?: return true
        val frequency = JSONObject(stored)
        val since = NoticeEventRepository.timestamp(Date(System.currentTimeMillis() - frequency.getLong("period_seconds") * 1000))
        return events.countNoticeEventsSince("push", since) < frequency.getInt("max_count")
    }
}

/*
 * Writes notice logs to the SDK's log DB as JSON rows under the "notice" kind. Push logs take
 * their fields from a NoticeLogInfo, and click logs take theirs from the notice intent's extras.
 */
package jp.co.evvetro.ppsdk.notice.control

import android.content.Intent
import jp.co.evvetro.ppsdk.core.interfaces.PP3CSDKContextIF
import jp.co.evvetro.ppsdk.notice.params.notification.NoticeLogInfo
import org.json.JSONObject

/** Notice logs (posted, clicked), written to the SDK's log DB while notices are on. */
class NoticeLogger(val sdkContext: PP3CSDKContextIF) {
    var noticeState = false

    fun createNoticePushLog(logInfo: NoticeLogInfo) {
        // The trigger event is stored by its name. Fields that are null are dropped from the JSON,
        // since putting null removes the key.
        sdkContext.logDBAccessor.insert("notice", true, JSONObject()
            .put("action", "push")
            .put("notice_id", logInfo.noticeId)
            .put("trigger_kind", logInfo.triggerKind)
            .put("trigger_id", logInfo.triggerId)
            .put("trigger_tag_id", logInfo.triggerTagId)
            .put("trigger_event", logInfo.triggerEvent?.name)
            .toString())
    }

    /**
     * notice_id and trigger_kind come from the intent's "notification_id" and "trigger_kind"
     * extras. A missing extra leaves its key out of the row.
     */
    fun createNoticeClickLog(intent: Intent, urlOpened: Boolean) {
        sdkContext.logDBAccessor.insert("notice", true, JSONObject()
            .put("action", "click")
            .put("notice_id", intent.getStringExtra("notification_id"))
            .put("trigger_kind", intent.getStringExtra("trigger_kind"))
            .put("url_opened", urlOpened)
            .toString())
    }
}

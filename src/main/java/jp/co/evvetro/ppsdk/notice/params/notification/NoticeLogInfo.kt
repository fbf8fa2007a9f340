package jp.co.evvetro.ppsdk.notice.params.notification

import jp.co.evvetro.ppsdk.core.interfaces.PP3CLibraryRelayDataEntity

/**
 * 内部保持用　通知ログ情報
 */
data class NoticeLogInfo(
    val noticeId: Int,
    val triggerKind: String = "time",
    val triggerId: Int? = null,
    val triggerTagId: Int? = null,
    val triggerEvent: PP3CLibraryRelayDataEntity.TriggerEventType? = null
)

/*
 * Builds the notice library's parts in declaration order when the context is constructed.
 * GeoTriggerHandler and NoticeResourceManager receive this context while it is still being built,
 * so only the fields declared above them are set at that point.
 */
package jp.co.evvetro.ppsdk.notice.control

import jp.co.evvetro.ppsdk.core.interfaces.PP3CSDKContextIF
import jp.co.evvetro.ppsdk.notice.control.noticeresource.NoticeResourceManager
import jp.co.evvetro.ppsdk.notice.l3.db.DbAccessor
import jp.co.evvetro.ppsdk.notice.l3.db.NoticeEventRepository
import jp.co.evvetro.ppsdk.notice.params.notification.GeoTriggerHandler

/** The notice library's parts, made once the library loads. */
class NoticeContext(val sdkContext: PP3CSDKContextIF) {
    /**
     * The notice DB accessor is created first, so the resource manager below can reach it through
     * this context.
     */
    val noticeDBAccessor = DbAccessor(sdkContext.applicationContext)
    val noticeEventRepository = NoticeEventRepository(sdkContext.applicationContext)
    val appFrequencyAccessor = AppFrequencyAccessor(sdkContext)
    val noticeLogger = NoticeLogger(sdkContext)
    val geoTriggerHandler = GeoTriggerHandler(sdkContext, this)
    /**
     * Constructing the manager registers its periodic task and its "NOTICE" updater with the SDK.
     * It is declared last, so every other field is set before it is created.
     */
    val noticeResourceManager = NoticeResourceManager(sdkContext, this)
}

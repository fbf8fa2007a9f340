package jp.co.evvetro.ppsdk.notice

import java.util.Date

/** A notice as the app's PPNoticeReceiver sees it. */
class PPNotice {
    var id: String? = null
    var title: String? = null
    var message: String? = null
    var data: String? = null
    var url: String? = null
    var pushStart: Date? = null
    var pushEnd: Date? = null
}

package jp.co.evvetro.ppsdk.notice.control

/** Where the SDK's parts outside the controller find it. */
object NoticeControllerProvider {
    fun getController(): PP3NNoticeController = PP3NNoticeController.getInstance()
}

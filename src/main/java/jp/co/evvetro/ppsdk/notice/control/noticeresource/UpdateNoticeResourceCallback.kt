/*
 * Wraps a NoticeResourceManager as a no-argument function that returns the result of its
 * updateNoticeResourceCallback.
 */
package jp.co.evvetro.ppsdk.notice.control.noticeresource

class UpdateNoticeResourceCallback(private val receiver: NoticeResourceManager): () -> Boolean {

    override fun invoke(): Boolean {
        return receiver.updateNoticeResourceCallback()
    }

}

package jp.co.evvetro.ppsdk.notice.control.noticeresource

/** How a notice resource update went: new files stored, nothing new, or failed. */
enum class UpdateResult { Success, NoUpdate, Failure }

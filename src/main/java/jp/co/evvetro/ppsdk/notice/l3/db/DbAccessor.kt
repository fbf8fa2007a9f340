/*
 * Wraps notice DB reads and writes as task objects and casts their untyped execute results.
 * registerNoticeData and deleteNoticeByS3Path turn any unexpected result into null or false, and
 * getNoticeListByGeoTag turns a null list into an empty one.
 */
package jp.co.evvetro.ppsdk.notice.l3.db

import android.content.Context
import jp.co.evvetro.ppsdk.notice.interfaces.PP3NNoticeDBEntity
import jp.co.evvetro.ppsdk.notice.storage.db.NoticeDeleteByS3Path
import jp.co.evvetro.ppsdk.notice.storage.db.NoticeUpsertTask

/** The notice DB's operations, one at a time under LOCK. */
class DbAccessor(@JvmField val context: Context) {
    companion object {
        @JvmField
        val LOCK = Any()
    }

    /** The notice's id once stored, or -1. */
    fun registerNoticeData(notice: PP3NNoticeDBEntity): Int? = NoticeUpsertTask(this, notice).execute() as? Int

    /**
     * This is a plain cast: a null result passes as null, while a result of another type throws
     * ClassCastException.
     */
    fun getNotice(noticeId: Int): PP3NNoticeDBEntity? = GetNoticeTask(this, noticeId).execute() as PP3NNoticeDBEntity?

    @Suppress("UNCHECKED_CAST")
    fun getNoticeListByGeoTag(geoTagId: Int): List<PP3NNoticeDBEntity> =
        (GetNoticeListTask(this, geoTagId).execute() as List<PP3NNoticeDBEntity>?).orEmpty()

    /**
     * Only a result equal to true counts; null or any other value reads as false.
     */
    fun deleteNoticeByS3Path(s3FilePath: String): Boolean = NoticeDeleteByS3Path(this, s3FilePath).execute() == true
}

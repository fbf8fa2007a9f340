package jp.co.evvetro.ppsdk.core.interfaces

interface PP3CLogDBAccessorIF {
    /** Logs in id order after afterId, atomic or not (null: both), at most limit; null when the DB fails. */
    fun getLogList(atomic: Boolean?, afterId: Long?, limit: Int): ArrayList<PP3CLogDBEntity>?

    fun deleteLogListByIDList(ids: ArrayList<Long>)

    /** Deletes logs created before time ("yyyy/MM/dd HH:mm:ss.SSS", UTC). */
    fun deleteLogListBeforeTime(time: String)

    fun insert(logType: String, isAtomic: Boolean, logData: String): Long
}

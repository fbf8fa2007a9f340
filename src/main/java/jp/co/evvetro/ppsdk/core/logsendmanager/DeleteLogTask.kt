package jp.co.evvetro.ppsdk.core.logsendmanager

import android.content.Context
import jp.co.evvetro.ppsdk.core.interfaces.PP3CBaseTask
import jp.co.evvetro.ppsdk.core.interfaces.PP3CLogDBAccessorIF
import jp.co.evvetro.ppsdk.core.interfaces.PP3CRemoteConfigAccessorIF
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Delete expired log task
 *
 * Deletes log entries that exceed the configured lifetime duration.
 *
 * @param logDBAccessor Interface for log database operations
 * @param remoteConfigAccessor Interface for accessing remote configuration values
 */
class DeleteLogTask(
    /**
     * store Log
     */
    private val logDBAccessor: PP3CLogDBAccessorIF,
    /**
     * remote config
     */
    private val remoteConfigAccessor: PP3CRemoteConfigAccessorIF,
) : PP3CBaseTask("PP3CLogSenderManager_DeleteLogTask") {

    /**
     * doTask
     *
     * Deletes logs older than the configured lifetime from the database.
     *
     * @param context Application context
     * @return Status code (always 1)
     */
    override fun doTask(context: Context): Int {
        // Both tasks return early while isWorking is false; updateState sets it from the SDK
        // state.
        if (LogSenderManager.isWorking == false) {
            return 1
        }
        // Delete expired cache logs
        synchronized(LogSenderManager.lock) {
            //get now date
            val nowCal = Calendar.getInstance()
            // Cutoff = now minus the lifetime. With the default 2592000 seconds (30 days), logs
            // stamped more than 30 days ago are deleted.
            val date = Date()
            nowCal.time = date
            // The fields are fixed-width and zero-padded, so string order matches time order. UTC
            // is used because only UTC is set here.
            val df = SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS", Locale.US)
            df.setTimeZone(TimeZone.getTimeZone("UTC"))
            //get log life time (seconds)
            val cacheLifetime = remoteConfigAccessor.getValue("debug.cache_log_lifetime", Int::class.java, 2592000)
            //cal life time
            nowCal.add(Calendar.SECOND, ((cacheLifetime ?: 2592000) * -1))
            // A null config value falls back to the same 2592000-second default.
            val dateStr = df.format(nowCal.time)
            //delete out date log
            logDBAccessor.deleteLogListBeforeTime(dateStr)
        }
        //success
        return 1
    }
}

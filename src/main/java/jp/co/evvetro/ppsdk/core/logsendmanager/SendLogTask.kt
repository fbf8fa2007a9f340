package jp.co.evvetro.ppsdk.core.logsendmanager

import android.content.Context
import jp.co.evvetro.ppsdk.core.consts.PP3CConst
import jp.co.evvetro.ppsdk.core.interfaces.PP3CBaseTask
import jp.co.evvetro.ppsdk.core.interfaces.PP3CLogDBAccessorIF
import jp.co.evvetro.ppsdk.core.interfaces.PP3CLogDBEntity
import jp.co.evvetro.ppsdk.core.interfaces.PP3CLogSendObj
import jp.co.evvetro.ppsdk.core.interfaces.PP3CNetworkAccessorIF
import jp.co.evvetro.ppsdk.core.interfaces.PP3CRemoteConfigAccessorIF
import jp.co.evvetro.ppsdk.core.interfaces.PP3CSharePreferenceAccessorIF
import java.util.Date

/**
 * LogSendTask
 */
class SendLogTask(
    /**
     * store Log
     */
    private val logDBAccessor: PP3CLogDBAccessorIF,
    /**
     * Network Accessor
     */
    private val networkAccessor: PP3CNetworkAccessorIF,
    /**
     * shared preferences
     */
    private val sharePreferenceAccessor: PP3CSharePreferenceAccessorIF,
    /**
     * remote config
     */
    private val remoteConfigAccessor: PP3CRemoteConfigAccessorIF
) : PP3CBaseTask("PP3CLogSenderManager_SendLogTask") {

    /**
     * doTask
     *
     * Sends stored logs to the log send URL in batches.
     * Runs the registered before-send callbacks first.
     *
     * @param context Application context
     * @return Status code (-1: failure, 1: success)
     */
    override fun doTask(context: Context): Int {
        if (LogSenderManager.isWorking == false) {
            return 1
        }
        //cal send interval
        val nowTime = Date().time
        // 0 means no successful send has been recorded yet, so the interval check is skipped and
        // the task sends.
        val lastSenderTime = sharePreferenceAccessor.getLong("log_send_last_time", 0)
        // If the clock is behind the stored time, the interval check is skipped and the task
        // sends.
        if (lastSenderTime != 0L && nowTime > lastSenderTime) {
            val sendLogInterval = remoteConfigAccessor.getValue("log.send_log_interval", Int::class.java, 86400)
            // The multiplication uses 1000L, so large intervals do not overflow Int. With the
            // default 86400, the task skips until one day after the last success.
            if (sendLogInterval != null && (lastSenderTime + (sendLogInterval * 1000L)) > nowTime) {
                return 1
            }
        }

        // This lock is shared with DeleteLogTask and LogSenderManager.sendLogs, so reads, sends
        // and deletes never interleave.
        synchronized(LogSenderManager.lock) {
            // Execute callbacks other than "GenerateUserLogCallback" first
            for (eachCallback in LogSenderManager.beforeLogSendCallbacks) {
                // These callbacks run even when the database turns out to be empty.
                if (eachCallback.key != "GenerateUserLogCallback") {
                    eachCallback.value()
                }
            }
            var isFailure = false
            // Get list of logs to send.
            val checklogList = logDBAccessor.getLogList(null, null, 1)
            if (checklogList == null) {
                return -1
            } else if (checklogList!!.size == 0) {
                if (!isFailure) {
                    // An empty store counts as a success: the interval restarts and the failure
                    // flag is cleared.
                    sharePreferenceAccessor.putLong("log_send_last_time", nowTime)
                    sharePreferenceAccessor.putBoolean("log_send_failure_flg", false)
                }
                return 1
            }
            // Run the "GenerateUserLogCallback" before collecting logs
            val generateUserLogCallbackKey = "GenerateUserLogCallback"
            // This callback runs only when at least one log exists.
            val generateUserLogCallback = LogSenderManager.beforeLogSendCallbacks[generateUserLogCallbackKey]
            if (generateUserLogCallback != null) {
                // The callback must return a Boolean
                generateUserLogCallback() as Boolean
            }
            //create header
            val nowMillis = System.currentTimeMillis()
            val header = LogSendPayloadBuilder.createHeaders(nowMillis = nowMillis)
            val sendURL = PP3CConst.logSendURL
            //make request
            val sendRequestList = ArrayList<PP3CLogSendObj>()

            // Get page size from remote config
            var page = remoteConfigAccessor.getValue("log.send_log_count", Int::class.java, 100) ?: 100
            // Every batch after the user log is found starts with that user log. A page of 1 would
            // leave no room for other logs.
            if (page < 2) {
                // Ensures that the maximum display count is at least 2
                page = 2
            }
            // User log handling variables
            var userLog: PP3CLogDBEntity? = null
            var lastLogId: Long? = null
            var userVisitFlg = true
            var isFinish = false
            // Phase one takes logs from the true group, topped up from the false group. Once that
            // group runs short, later passes take only false-group logs after lastLogId.
            do {
                // Get log list for sending
                val requestLogList = ArrayList<PP3CLogDBEntity>()

                // If there is a user log, add to the beginning of the list
                if (userLog != null) {
                    // The user log is repeated at the head of each later batch, so every request
                    // carries it.
                    requestLogList.add(userLog)
                }
                // atomicLog
                if (userVisitFlg) {
                    // Get remaining count
                    val availableCount = page - requestLogList.size
                    // If there is a remaining number, get the list for atomic log processing
                    val atomicLogList = logDBAccessor.getLogList(true, lastLogId, availableCount)
                    if (atomicLogList == null) {
                        return -1
                    }
                    // If there is an atomic log, look for the user log.
                    if (atomicLogList!!.size > 0 && userLog == null) {
                        for (log in atomicLogList) {
                            if (log.logType == "user") {
                                // Only the first user log found is kept; later ones are sent as
                                // ordinary entries.
                                userLog = log
                                break
                            }
                        }
                    }
                    requestLogList.addAll(atomicLogList)
                    // If the list of atomic logs is empty or less than page, get from logs with additional logic.
                    if (requestLogList.size == 0 || requestLogList.size < page) {
                        // Get list for additional log processing
                        val sendDataMoreLogList = logDBAccessor.getLogList(false, null, page - requestLogList.size)
                        if (sendDataMoreLogList == null) {
                            return -1
                        }
                        requestLogList.addAll(sendDataMoreLogList)
                        // Remember the last additional log ID
                        if (sendDataMoreLogList!!.size > 0) {
                            // From here lastLogId is a false-group cursor, used by the later
                            // false-group fetches.
                            lastLogId = sendDataMoreLogList!!.get(sendDataMoreLogList!!.size-1).id
                        } else {
                            lastLogId = null
                        }
                        // Page is full; continue with the additional logs
                        if (requestLogList.size == page) {
                            userVisitFlg = false
                        } else {
                            // All logs fetched; finish.
                            userVisitFlg = false
                            isFinish = true
                        }
                    } else {
                        // last log id
                        lastLogId = requestLogList.get(requestLogList.size-1).id
                    }
                } else {
                    // get log from additional log.
                    // If there is a remaining number, get the list for additional log processing
                    val availableCount = page - requestLogList.size
                    // Get list for additional log processing
                    val additionalLogList = logDBAccessor.getLogList(false, lastLogId, availableCount)
                    if (additionalLogList == null) {
                        return -1
                    }
                    requestLogList.addAll(additionalLogList)
                    // request log list full add; continue get accumulate
                    if (requestLogList.size == page) {
                        lastLogId = requestLogList.get(requestLogList.size-1).id
                    } else {
                        // not full: all data fetched; finish.
                        isFinish = true
                    }
                }

                // logList not empty logic
                if (requestLogList.size > 0) {
                    // continue jumps to the loop condition. A later batch holding only the
                    // repeated user log is never queued, and no logs are deleted by it.
                    if (sendRequestList.size > 0 && requestLogList.size == 1 && requestLogList[0] === userLog) {
                        // A batch holding only the user log is not sent after the first batch
                        continue
                    } else {
                        val body = LogSendPayloadBuilder.createBody(
                            nowMillis,
                            requestLogList,
                        )
                        // Each callback captures its own requestLogList, so a success deletes only
                        // the logs of that batch. Any non-"200" status leaves them stored.
                        sendRequestList.add(PP3CLogSendObj(body, callback = { statusCode, _ ->
                            if (statusCode != "200") {
                                isFailure = true
                            } else {
                                //  delete after send
                                val ids = ArrayList<Long>()
                                for (eachLog in requestLogList) {
                                    ids.add(eachLog.id)
                                }
                                logDBAccessor.deleteLogListByIDList(ids)
                            }
                        }))
                    }
                }
            } while(isFinish == false)

            // send
            this.networkAccessor.sendMultiLog(header, sendURL, sendRequestList)
            // Success or failure
            if (!isFailure) {
                // The interval restarts and the failure flag is cleared only if no callback
                // reported a failure. Otherwise the next run sends again without waiting.
                sharePreferenceAccessor.putLong("log_send_last_time", nowTime)
                sharePreferenceAccessor.putBoolean("log_send_failure_flg", false)    // Set the send result to success
            }
        }

        return 1
    }
}

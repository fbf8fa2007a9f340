package jp.co.evvetro.ppsdk.core.logsendmanager

import android.os.Handler
import android.os.HandlerThread
import jp.co.evvetro.ppsdk.core.consts.PP3CConst
import jp.co.evvetro.ppsdk.core.interfaces.PP3CLogDBEntity
import jp.co.evvetro.ppsdk.core.interfaces.PP3CLogSendObj
import jp.co.evvetro.ppsdk.core.interfaces.PP3CLogSenderManagerIF
import jp.co.evvetro.ppsdk.core.interfaces.PP3CPPSdkState
import jp.co.evvetro.ppsdk.core.interfaces.PP3CSDKContextIF

/**
 * LogSenderManager
 *
 * Sends stored logs and registers the log send and log delete tasks.
 *
 * @param sdkContext SDK context providing access to all PP3C components
 */
class LogSenderManager(
    private val sdkContext: PP3CSDKContextIF
) : PP3CLogSenderManagerIF {

    /**
     * sendLogs
     *
     * Sends the stored logs in batches of one page.
     *
     * @param isTriggeredByTokenAddition If true (resend after a failed send),
     *                                    batches are not filled up with additional logs.
     *                                    If false, a batch that is not full is filled
     *                                    with the remaining logs.
     */
    fun sendLogs(isTriggeredByTokenAddition: Boolean) {
        // Same lock as both tasks, so a resend never overlaps a scheduled send or delete.
        synchronized(lock) {
            // Used by both the regular send and resend methods.
            // Get system current millisecond value
            val nowMillis = System.currentTimeMillis()
            val header = LogSendPayloadBuilder.createHeaders(nowMillis = nowMillis)
            val sendURL = PP3CConst.logSendURL
            val sendRequestList = ArrayList<PP3CLogSendObj>()
            var isFailure = false
            // lastLogId is a cursor within the true group; each outer pass continues after the
            // last id sent.
            var lastLogId: Long? = null
            var isFinish = false
            // Get page size from remote config
            var page = sdkContext.remoteConfigAccessor.getValue("log.send_log_count", Int::class.java, 100) ?: 100
            if (page < 2) {
                // Ensures that the maximum display count is at least 2
                page = 2
            }

            // Each outer pass builds one batch. The loop ends after the first batch that is
            // shorter than a page.
            do {
                // Get log list for sending
                val requestLogList = ArrayList<PP3CLogDBEntity>()

                do {
                    // Get setting max count token log
                    val logList = this.sdkContext.logDBAccessor.getLogList(true, lastLogId, page)
                    if (logList == null) {
                        // A failed read returns before any batch is sent, and the failure flag
                        // keeps its current value.
                        return
                    }
                    requestLogList.addAll(logList)
                    // If the list of token logs is empty or less than page, get from logs with additional logic.
                    if (requestLogList.size < page) {
                        // Fill the batch with additional logs
                        if (requestLogList.size != 0 && isTriggeredByTokenAddition == false) {
                            val sendDataMoreLogList = this.sdkContext.logDBAccessor.getLogList(false, null, page - requestLogList.size)
                            if (sendDataMoreLogList == null) {
                                return
                            }
                            requestLogList.addAll(sendDataMoreLogList)
                            isFinish = true
                        } else {
                            // Get all data, no need to AdditionalLog
                            isFinish = true
                        }
                        break
                    }
                    lastLogId = requestLogList[requestLogList.size-1].id
                    // Continue only while the batch does not hold exactly one page
                } while (requestLogList.size != page)
                // logList not empty logic
                if (requestLogList.size > 0) {
                    val body = LogSendPayloadBuilder.createBody(nowMillis, requestLogList)
                    // A failed batch sets the persistent flag at once, so resendLogWhenFailed will
                    // retry. A success deletes only that batch's logs.
                    sendRequestList.add(PP3CLogSendObj(body, callback = { statusCode, _ ->
                        if (statusCode != "200") {
                            // Mark the failure so the logs are resent later
                            this.sdkContext.sharePreferenceAccessor.putBoolean("log_send_failure_flg", true)
                            isFailure = true
                        } else {
                            // Delete after send
                            val ids = ArrayList<Long>()
                            for (eachLog in requestLogList) {
                                ids.add(eachLog.id)
                            }
                            this.sdkContext.logDBAccessor.deleteLogListByIDList(ids)
                        }
                    }))
                }
            } while(isFinish == false)

            val networkAccessor = this.sdkContext.networkAccessor
            networkAccessor.sendMultiLog(header, sendURL, sendRequestList)
            // Set log info
            if (!isFailure) {
                // The flag is cleared only if no callback reported failure. A single failed batch
                // keeps it set.
                this.sdkContext.sharePreferenceAccessor.putBoolean("log_send_failure_flg", false)    // Set the send result to success
            }
        }
    }

    /**
     * resendLogWhenFailed
     *
     * Resends logs when the previous send failed.
     */
    override fun resendLogWhenFailed() {
        // Resends pass true, so those batches hold only true-group logs, without top-up.
        val isFailure = this.sdkContext.sharePreferenceAccessor.getBoolean("log_send_failure_flg", false)
        if (isFailure == true) {
            sendLogs(true)
        }
    }

    /**
     * sendRTLogs
     *
     * Sends logs, filling batches with additional logs.
     */
    override fun sendRTLogs() {
        sendLogs(isTriggeredByTokenAddition = false)
    }

    /**
     * updateState
     *
     * Updates the working state based on the current SDK state
     * and resends failed logs on the SDK thread.
     */
    override fun updateState(sdkThread: HandlerThread) {
        // update logmode
        val sdkState = sdkContext.ppsdkStateAccessor.getPPSdkState()
        // LOADING keeps the previous isWorking value. Any other state except WORK stops both
        // tasks.
        when (sdkState) {
            PP3CPPSdkState.WORK -> {
                isWorking = true
            }
            PP3CPPSdkState.LOADING -> {

            }
            else -> {
                isWorking = false
            }
        }
        // The resend runs later on sdkThread's looper, not on the caller's thread.
        val sdkHandler = Handler(sdkThread.looper)
        sdkHandler.post {
            // Exceptions must not escape the handler thread
            try {
                this.resendLogWhenFailed()
            } catch (e: Exception) {
                // The exception is dropped.
            }
        }
    }


    /**
     * Initialization
     *
     * Registers the send and delete tasks and stores the app settings.
     */
    init {
        // Create task
        val sendLogTask = SendLogTask(sdkContext.logDBAccessor, sdkContext.networkAccessor, sdkContext.sharePreferenceAccessor, sdkContext.remoteConfigAccessor)
        // Both tasks receive accessors from the same sdkContext, so they share this manager's
        // store and config.
        val deleteLogTask = DeleteLogTask(sdkContext.logDBAccessor, sdkContext.remoteConfigAccessor)
        // Add task to core
        sdkContext.taskManager.addTask(sendLogTask, true)
        sdkContext.taskManager.addTask(deleteLogTask, false)
        // ppmVer
        ppmVer = sdkContext.appSettingAccessor.getPpmVer()
        //package name
        packageName = sdkContext.applicationContext.packageName
        //uuid
        uuid = sdkContext.userDataAccessor.getUuid()
        //appAuthKey
        appAuthKey = sdkContext.appSettingAccessor.getAppAuthKey()

    }


    /**
     * Add before log send callback
     */
    override fun addBeforeLogSendCallback(callBackId: String, beforeLogSendCallback: () -> Any?) {
        // A second callback with the same ID replaces the first. The ID "GenerateUserLogCallback"
        // is run separately by SendLogTask, after the other callbacks.
        LogSenderManager.beforeLogSendCallbacks[callBackId] = beforeLogSendCallback
    }

    /**
     * Remove before log send callback
     */
    override fun delBeforeLogSendCallback(callBackId: String) {
        LogSenderManager.beforeLogSendCallbacks.remove(callBackId)
    }


    /**
     * companion object
     *
     * Static properties shared across LogSenderManager instances.
     */
    companion object {
        /**
         * PPM_VER
         */
        var ppmVer:String = ""

        /**
         * package name
         */
        var packageName:String = ""

        /**
         * user id(uuid)
         */
        var uuid:String = ""

        /**
         * appAuthKey
         */
        var appAuthKey:String = ""

        /**
         * isWorking
         */
        var isWorking = false

        /**
         * sync lock
         */
        val lock = Any()

        /**
         * before logs send callback
         */
        val beforeLogSendCallbacks = HashMap<String, () -> Any?>()

        init {
            // Runs once when the companion object is first loaded. The created instance is
            // discarded.
            LogSendPayloadBuilder()
        }

    }

}

/*
 * Runs CheckInFlow under a coroutine timeout. On timeout it cancels the "geo" service and reports
 * 1051, and any other exception reports 1900. In every case it cancels all registered services and
 * clears the manager's isChecking and isWaiting flags.
 */
package jp.co.evvetro.ppsdk.core.checkin

import jp.co.evvetro.ppsdk.core.PPCheckInResult
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout

class CheckInTimeoutJob(
    private val params: HashMap<String, Any>?,
    private val manager: CheckInManager,
    private val callback: (code: String, message: String?, result: PPCheckInResult?) -> Unit
) {

    suspend fun run() {
        try {
            val paramTimeout = params?.let { manager.readTimeoutSeconds(it) }
            // タイムアウト秒数の既定値は9秒
            val timeoutTime = (paramTimeout ?: 9) * 1000L
            withTimeout(timeoutTime) {
                CheckInFlow(params, manager, callback).run(this)
            }
        } catch (e: TimeoutCancellationException) {
            val checkInService = CheckInManager.checkInServices["geo"]
            checkInService?.cancelCheckIn()
            manager.notifyError(
                "1051",
                "処理時間オーバー",
                callback
            )
        } catch (e: Exception) {
            manager.notifyError(
                "1900",
                "予期せぬエラー",
                callback
            )
        } finally {
            // The finally block cancels every registered service, not only "geo", and then resets
            // both flags.
            CheckInManager.checkInServices.forEach { (key, value) ->
                value.cancelCheckIn()
            }
            manager.isChecking = false
            manager.isWaiting = false
        }
    }
}

package jp.co.evvetro.ppsdk.core.checkin

import android.app.Activity
import android.os.Handler
import android.os.Looper
import jp.co.evvetro.ppsdk.core.PPCheckInResult
import jp.co.evvetro.ppsdk.core.interfaces.PP3CPPSdkState
import jp.co.evvetro.ppsdk.core.interfaces.PP3CSDKContextIF
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Runs one check-in at a time through the library services registered in checkInServices, within
 * a timeout, and reports its code on the main thread.
 */
class CheckInManager(val sdk: PP3CSDKContextIF) {
    /** What a library offers for check-in: "0" or an error code, the check-in itself, and its cancel. */
    interface CheckInService {
        fun isCheckInAvailable(): String

        fun checkIn(params: HashMap<String, Any>?): Pair<String, PPCheckInResult>

        fun cancelCheckIn()
    }

    companion object {
        val checkInServices = HashMap<String, CheckInService>()
        private const val TIMEOUT_KEY = "timeout"
    }

    @Volatile
    var isChecking = false

    @Volatile
    var isWaiting = false

    fun updateLocationAndCheckIn(activity: Activity, option: HashMap<String, String>?, callback: (String, String, PPCheckInResult) -> Unit) {
        val onResult: (String, String?, PPCheckInResult?) -> Unit = { code, message, result -> callback(code, message ?: "", result ?: PPCheckInResult()) }
        if (isChecking) {
            notifyError("1041", "現在チェックイン処理中", onResult)
            return
        }
        isChecking = true
        val params = option?.let { HashMap<String, Any>(it) }
        CoroutineScope(Dispatchers.IO).launch {
            CheckInTimeoutJob(params, this@CheckInManager, onResult).run()
        }
    }

    fun checkSdkState(): PP3CPPSdkState = sdk.ppsdkStateAccessor.ppSdkState

    fun readTimeoutSeconds(params: HashMap<String, Any>): Int? = params[TIMEOUT_KEY]?.toString()?.toIntOrNull()

    /** True for "0"; otherwise reports the service's code and answers false. */
    fun checkAvailable(code: String, onResult: (String, String?, PPCheckInResult?) -> Unit): Boolean {
        if (code == "0") return true
        notifyError(code, null, onResult)
        return false
    }

    fun notifyError(code: String, message: String?, onResult: (String, String?, PPCheckInResult?) -> Unit) {
        notifyResult(code, message, null, onResult, true)
    }

    fun notifyResult(code: String, message: String?, result: PPCheckInResult?, onResult: (String, String?, PPCheckInResult?) -> Unit, onMainThread: Boolean) {
        val notifier = CheckInResultNotifier(onResult, code, message, result)
        if (onMainThread) Handler(Looper.getMainLooper()).post { notifier.run() } else notifier.run()
    }
}

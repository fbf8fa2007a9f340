/*
 * Holds a callback together with one code, message and result, and passes them to the callback
 * when run is called.
 */
package jp.co.evvetro.ppsdk.core.checkin

import jp.co.evvetro.ppsdk.core.PPCheckInResult

class CheckInResultNotifier(
    private val callback: (code: String, message: String?, result: PPCheckInResult?) -> Unit,
    private val code: String,
    private val message: String?,
    private val result: PPCheckInResult?
) {

    fun run() {
        callback(code, message, result)
    }
}

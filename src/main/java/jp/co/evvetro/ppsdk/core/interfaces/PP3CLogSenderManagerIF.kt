/*
 * Sends logs, resends after failures, follows the SDK's state on its thread, and keeps pre-send
 * callbacks by id.
 */
package jp.co.evvetro.ppsdk.core.interfaces

import android.os.HandlerThread

interface PP3CLogSenderManagerIF {
    fun resendLogWhenFailed()

    fun sendRTLogs()

    fun updateState(sdkThread: HandlerThread)

    fun addBeforeLogSendCallback(callBackId: String, beforeLogSendCallback: () -> Any?)

    fun delBeforeLogSendCallback(callBackId: String)
}

/*
 * Takes PP3CBaseTask work, high priority or not, and follows SDK state.
 */
package jp.co.evvetro.ppsdk.core.interfaces

import android.os.HandlerThread

interface PP3CTaskManagerIF {
    fun addTask(task: PP3CBaseTask, highPriority: Boolean)

    fun updateState(sdkThread: HandlerThread)
}

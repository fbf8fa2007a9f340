package jp.co.evvetro.ppsdk.core.interfaces

import android.content.Context

/**
 * One unit of the SDK's periodic work. Tasks listed in mPreTasks run first; doTask answers 1 when
 * done, 0 when skipped and -1 when it failed.
 */
abstract class PP3CBaseTask(val mTaskId: String) {
    val mPreTasks = ArrayList<String>()
    var mPreTaskNum = 0
    var mGetWorkState = false

    abstract fun doTask(context: Context): Int
}

/*
 * Debug entries are written only when DebugUtil reports debug mode, both to logcat and as
 * non-atomic "debug" rows; error entries are written in any mode, as "error" rows with the stack
 * trace.
 */
package jp.co.evvetro.ppsdk.core.l3

import android.util.Log
import jp.co.evvetro.ppsdk.core.interfaces.PP3CSDKContextIF
import jp.co.evvetro.ppsdk.core.util.DebugUtil
import org.json.JSONObject

/** Debug logs (debuggable builds only) and error logs, written to the log DB. */
class PP3CDebugLogGenerator(private val sdkContext: PP3CSDKContextIF) {
    fun generateDebugLog(level: String, message: String, extra: Any?) {
        if (!DebugUtil.isDebugMode(sdkContext.applicationContext)) return
        Log.d("PPSDK", message)
        // JSONObject.put with a null extra leaves the key out rather than storing null.
        sdkContext.logDBAccessor.insert("debug", false,
            JSONObject().put("level", level).put("message", message).put("extra", extra?.toString()).toString())
    }

    fun storeErrorLog(error: Throwable) {
        sdkContext.logDBAccessor.insert("error", false,
            JSONObject().put("error", error.toString()).put("stack", Log.getStackTraceString(error)).toString())
    }
}

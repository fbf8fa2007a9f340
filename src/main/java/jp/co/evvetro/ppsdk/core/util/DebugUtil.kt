package jp.co.evvetro.ppsdk.core.util

import android.content.Context
import android.content.pm.ApplicationInfo

object DebugUtil {
    /** Whether the app is a debuggable build. */
    fun isDebugMode(context: Context): Boolean =
        (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
}

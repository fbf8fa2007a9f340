/*
 * Generates the user log when the generator is enabled and enough time has passed since the time
 * stored under "user_log_create_interval". The interval is set in seconds by remote config and
 * defaults to 86400. doTask returns 1 on every path.
 */
package jp.co.evvetro.ppsdk.core.userlog

import android.content.Context
import jp.co.evvetro.ppsdk.core.interfaces.PP3CBaseTask
import java.util.Date

/**
 * 日志生成任务（由任务管理器调度执行）
 */
class UserLogGenerateTask(
    private val generator: UserLogGenerator
) : PP3CBaseTask("PP3CUserLogGenerator_UserLogGenerateTask") {

    override fun doTask(context: Context): Int {
        if (!generator.enabled) {
            return 1
        }

        val currentTime = Date().time
        val lastGenTime = generator.sdkContext.sharePreferenceAccessor.getLong(
            "user_log_create_interval", 0L
        )
        val debugInterval = generator.sdkContext.remoteConfigAccessor.getValue(
            "debug.userlog_create_interval", Int::class.java,
            86400
        ) ?: 86400

        val interval = currentTime - lastGenTime

        // Seconds are turned into milliseconds, so the default needs 86,400,000 ms. A stored time
        // in the future (negative difference) or no stored time (0) also triggers generation.
        if (interval >= debugInterval * 1000L || interval < 0L) {
            generator.generateUserLog()
        }

        return 1
    }
}

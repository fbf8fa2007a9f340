package jp.co.evvetro.ppsdk.core.consts

import android.content.Context
import android.content.pm.PackageManager

/**
 * The SDK's server addresses. Each is read from the app's manifest meta-data when set there, so a
 * build can point the SDK at other servers; otherwise the SDK's own host is used.
 */
object PP3CConst {
    @Volatile
    var context: Context? = null

    val logSendURL: String
        get() = setting("ppsdk_log_send_url", "https://log.sdk-service.example/v3/logs")

    val appAuthURL: String
        get() = setting("ppsdk_app_auth_url", "https://auth.sdk-service.example/v3/app/auth")

    val s3BaseURL: String
        get() = setting("ppsdk_s3_base_url", "https://sdk-data.example/")

    val disclosureURL: String
        get() = setting("ppsdk_disclosure_url", "https://sdk-data.example/disclosure/user_information.html")

    fun setting(key: String, defaultValue: String): String {
        val ctx = context ?: return defaultValue
        return try {
            ctx.packageManager.getApplicationInfo(ctx.packageName, PackageManager.GET_META_DATA)
                .metaData?.getString(key) ?: defaultValue
        } catch (e: PackageManager.NameNotFoundException) {
            defaultValue
        }
    }
}

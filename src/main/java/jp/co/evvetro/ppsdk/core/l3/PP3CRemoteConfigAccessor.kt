/*
 * Reads one typed value from the remote_config object of the current settings, returning the
 * caller's default when that object or key is absent or the value does not fit the requested type.
 */
package jp.co.evvetro.ppsdk.core.l3

import jp.co.evvetro.ppsdk.core.interfaces.PP3CRemoteConfigAccessorIF

/** The tunables ("log.*", "debug.*") of the applied settings' remote_config. */
class PP3CRemoteConfigAccessor(private val appSettingAccessor: PP3CAppSettingAccessor) : PP3CRemoteConfigAccessorIF {
    @Suppress("UNCHECKED_CAST")
    override fun <T> getValue(key: String, clazz: Class<T>, defaultValue: T?): T? {
        val config = appSettingAccessor.settings.optJSONObject("remote_config") ?: return defaultValue
        val value = config.opt(key) ?: return defaultValue
        // Int and Long take any JSON number, truncated (3.7 gives 3); Boolean needs a real JSON
        // boolean, so the text "true" gives the default.
        return when {
            (clazz == Int::class.java || clazz == Int::class.javaObjectType) && value is Number -> value.toInt() as T
            (clazz == Long::class.java || clazz == Long::class.javaObjectType) && value is Number -> value.toLong() as T
            (clazz == Boolean::class.java || clazz == Boolean::class.javaObjectType) && value is Boolean -> value as T
            clazz == String::class.java -> value.toString() as T
            else -> defaultValue
        }
    }
}

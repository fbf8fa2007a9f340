/*
 * Typed key-value store behind the settings, state and user data accessors; each getter takes a
 * default value, and removeKey drops one key.
 */
package jp.co.evvetro.ppsdk.core.interfaces

interface PP3CSharePreferenceAccessorIF {
    fun getBoolean(key: String, defaultValue: Boolean): Boolean

    fun putBoolean(key: String, value: Boolean)

    fun getLong(key: String, defaultValue: Long): Long

    fun putLong(key: String, value: Long)

    fun getString(key: String, defaultValue: String?): String?

    fun putString(key: String, value: String?)

    fun removeKey(key: String)
}

/*
 * Wraps one private SharedPreferences file as the SDK's key-value store; every write uses apply,
 * so later reads see the value at once while the disk write runs in the background.
 */
package jp.co.evvetro.ppsdk.core.l3

import android.content.Context
import jp.co.evvetro.ppsdk.core.interfaces.PP3CSharePreferenceAccessorIF

/** The SDK's own shared preferences. */
class PP3CSharePreferenceAccessor(context: Context) : PP3CSharePreferenceAccessorIF {
    /**
     * The file name is fixed, so every instance shares the same stored data.
     */
    private val preferences = context.getSharedPreferences("jp.evvetro.ppsdk3.preferences", Context.MODE_PRIVATE)

    override fun getBoolean(key: String, defaultValue: Boolean) = preferences.getBoolean(key, defaultValue)

    override fun putBoolean(key: String, value: Boolean) = preferences.edit().putBoolean(key, value).apply()

    override fun getLong(key: String, defaultValue: Long) = preferences.getLong(key, defaultValue)

    override fun putLong(key: String, value: Long) = preferences.edit().putLong(key, value).apply()

    override fun getString(key: String, defaultValue: String?): String? = preferences.getString(key, defaultValue)

    /**
     * A null value removes the key, as SharedPreferences treats putString with null.
     */
    override fun putString(key: String, value: String?) = preferences.edit().putString(key, value).apply()

    override fun removeKey(key: String) = preferences.edit().remove(key).apply()
}

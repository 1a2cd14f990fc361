/*
 * Wraps a private preferences file named after the library package. Both reads and writes choose
 * the typed call from the runtime type: Int and Long stay numeric, and anything else is stored as
 * its toString(). For example, get("mpin", "") returns a String.
 */
package `in`.co.quarerex.library.helper.global

import android.content.Context
import `in`.co.quarerex.library.BuildConfig

/**
 * The library's own preferences; values are read back with the type of the given default.
 */
class SharedPreferenceManager(context: Context) {
    private val preferences =
        context.getSharedPreferences(BuildConfig.LIBRARY_PACKAGE_NAME, Context.MODE_PRIVATE)

    /**
     * The default's type must match how the key was written. A key saved as Long, such as
     * mpin_time, read with an Int default would fail in SharedPreferences with a
     * ClassCastException.
     */
    fun get(key: String, default: Any): Any? = when (default) {
        is Int -> preferences.getInt(key, default)
        is Long -> preferences.getLong(key, default)
        else -> preferences.getString(key, default.toString())
    }

    fun addDetailToSharedPreferences(key: String, value: Any) {
        val editor = preferences.edit()
        when (value) {
            is Int -> editor.putInt(key, value)
            is Long -> editor.putLong(key, value)
            else -> editor.putString(key, value.toString())
        }
        // apply() makes the change visible to later reads at once and writes it to disk in the
        // background.
        editor.apply()
    }

    fun removeSpecificValueFromSharedPreferences(key: String) {
        preferences.edit().remove(key).apply()
    }
}

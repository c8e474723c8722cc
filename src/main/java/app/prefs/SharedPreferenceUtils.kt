/*
 * Reads and writes single values in named SharedPreferences files, turning any
 * IllegalStateException into a logged error plus a fallback result. Each method opens the file
 * through getPrefs and then does one read or one single-key edit. No state is kept between calls,
 * so they can run in any order.
 */
package app.prefs

import android.content.Context
import android.content.SharedPreferences

import com.oplus.cardigitalkey.utils.Logger

object SharedPreferenceUtils {

    @JvmStatic
    fun getAll(context: Context, spName: String): Map<String, *>? {
        return try {
            getPrefs(context, spName).all
        } catch (e: IllegalStateException) {
            Logger.error("SharedPreferenceUtils", "getAll: ${e.message}")
            // Null marks a failed read, unlike an empty map, which means the file has no keys.
            null
        }
    }

    @JvmStatic
    fun getBoolean(context: Context, spName: String, key: String, defaultValue: Boolean): Boolean {
        // The default comes back both when the key is absent and when the read throws, so callers
        // cannot tell these cases apart.
        return try {
            getPrefs(context, spName).getBoolean(key, defaultValue)
        } catch (e: IllegalStateException) {
            Logger.error("SharedPreferenceUtils", "getBoolean error: ${e.message}")
            defaultValue
        }
    }

    @JvmStatic
    fun getInt(context: Context, spName: String, key: String, defaultValue: Int): Int {
        return try {
            getPrefs(context, spName).getInt(key, defaultValue)
        } catch (e: IllegalStateException) {
            Logger.error("SharedPreferenceUtils", "getInt error: ${e.message}")
            defaultValue
        }
    }

    @JvmStatic
    fun getLong(context: Context, spName: String, key: String, defaultValue: Long): Long {
        return try {
            getPrefs(context, spName).getLong(key, defaultValue)
        } catch (e: IllegalStateException) {
            Logger.error("SharedPreferenceUtils", "getInt error: ${e.message}")
            defaultValue
        }
    }

    /**
     * The application context keeps the preferences from being tied to a shorter-lived context
     * passed in by the caller, and MODE_PRIVATE limits the file to this app.
     */
    private fun getPrefs(context: Context, spName: String): SharedPreferences =
        context.applicationContext.getSharedPreferences(
            spName,
            Context.MODE_PRIVATE
        )

    @JvmStatic
    fun getString(context: Context, spName: String, key: String, defaultValue: String?): String? {
        return try {
            getPrefs(context, spName).getString(key, defaultValue)
        } catch (e: IllegalStateException) {
            Logger.error("SharedPreferenceUtils", "getString error: ${e.message}")
            defaultValue
        }
    }

    @JvmStatic
    fun putBoolean(context: Context, spName: String, key: String, value: Boolean) {
        try {
            // apply updates the in-memory copy at once and writes to disk in the background, so a
            // getter called right after sees the new value.
            getPrefs(context, spName).edit().putBoolean(key, value).apply()
        } catch (e: IllegalStateException) {
            Logger.error("SharedPreferenceUtils", "putBoolean error: ${e.message}")
        }
    }

    @JvmStatic
    fun putInt(context: Context, spName: String, key: String, value: Int) {
        try {
            getPrefs(context, spName).edit().putInt(key, value).apply()
        } catch (e: IllegalStateException) {
            Logger.error("SharedPreferenceUtils", "putInt error: ${e.message}")
        }
    }

    @JvmStatic
    fun putLong(context: Context, spName: String, key: String, value: Long) {
        try {
            getPrefs(context, spName).edit().putLong(key, value).apply()
        } catch (e: IllegalStateException) {
            Logger.error("SharedPreferenceUtils", "putInt error: ${e.message}")
        }
    }

    @JvmStatic
    fun putString(context: Context, spName: String, key: String, value: String?) {
        try {
            // Per SharedPreferences.Editor, a null value removes the key, so getString then
            // returns the caller's default.
            getPrefs(context, spName).edit().putString(key, value).apply()
        } catch (e: IllegalStateException) {
            Logger.error("SharedPreferenceUtils", "putString error: ${e.message}")
        }
    }

    @JvmStatic
    fun remove(context: Context, spName: String, key: String) {
        try {
            // Removing a key that is not present leaves the file unchanged.
            getPrefs(context, spName).edit().remove(key).apply()
        } catch (e: IllegalStateException) {
            Logger.error("SharedPreferenceUtils", "remove error: ${e.message}")
        }
    }
}

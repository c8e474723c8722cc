/*
 * Thin wrappers over the context's default SharedPreferences. Every getter and setter goes through
 * getPrefs, so all keys share one preferences store. Writes use apply(), which updates the
 * in-memory values at once and writes to disk in the background.
 */
package com.oplus.modularkit.request.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PreferenceUtils {
    /**
     * A missing key and a stored empty value return the same result, so callers cannot tell the
     * two cases apart.
     */
    public static String getString3(Context context, String key) {
        return getStringWithDefault(context, key, "");
    }

    public static String getStringWithDefault(Context context, String key, String defaultValue) {
        return getPrefs(context).getString(key, defaultValue);
    }

    public static void putString3(Context context, String key, String value) {
        getPrefs(context).edit().putString(key, value).apply();
    }

    public static long getLong3(Context context, String key, long defaultValue) {
        return getPrefs(context).getLong(key, defaultValue);
    }

    public static void putLong3(Context context, String key, long value) {
        getPrefs(context).edit().putLong(key, value).apply();
    }

    public static SharedPreferences getPrefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }
}

/*
 * Reads and writes single SharedPreferences values, choosing the typed getter or putter from the
 * runtime type of the value or default it is given. Failures are logged and replaced by the
 * default or by false. Writes use commit, so they block until the value is stored and return the
 * result of that commit.
 */
package com.calnotec

import android.content.Context
import android.content.SharedPreferences
import com.platform.usercenter.common.util.AcLogUtil

class SpWrapper(
        val sp: SharedPreferences,
        /** 是否加密存储*/
        val encrypted: Boolean,
        /**sp文件名，加密存储清空失败时使用*/
        val fileName: String
) {
    /**
     * 获取当前的值（不存在时返回[defValue]）
     */
    operator fun <T> get(key: String, defValue: T): T = sp.let { pref ->
        try {
            // Example: get("n", 0) calls getInt. A null or other-typed default is returned without
            // reading, and a stored value of a different type throws, so the default comes back.
            when (defValue) {
                is String -> pref.getString(key, defValue) as T
                is Int -> pref.getInt(key, defValue) as T
                is Boolean -> pref.getBoolean(key, defValue) as T
                is Float -> pref.getFloat(key, defValue) as T
                is Long -> pref.getLong(key, defValue) as T
                else -> defValue
            }
        } catch (th: Throwable) {
            AcLogUtil.e("AcSpUtils", "get error: $th")
            defValue
        }
    }

    /**
     * 存储[value]到Sp中
     */
    fun <T : Any> put(key: String?, value: T): Boolean = sp.let { pref ->
        try {
            with(pref.edit()) {
                // Values of other types are stored as their toString text, so reading them back
                // needs a String default.
                when (value) {
                    is String -> putString(key, value)
                    is Int -> putInt(key, value)
                    is Boolean -> putBoolean(key, value)
                    is Float -> putFloat(key, value)
                    is Long -> putLong(key, value)
                    else -> putString(key, value.toString())
                }
                // commit returns true only when the write reached storage.
                commit()
            }
       } catch (th: Throwable) {
            AcLogUtil.e("AcSpUtils", "put error: $th")
            false
        }
    }

    /**
     * 删除指定的key，使用 commit() 同步提交
     */
    fun remove(key: String?): Boolean = sp.let { pref ->
        try {
            with(pref.edit()) {
                remove(key)
                commit()
            }
        } catch (th: Throwable) {
            AcLogUtil.e("AcSpUtils", "remove error: $th")
            false
        }
    }

    /**
     * 清空sp
     */
    fun clear2(context: Context): Boolean = sp.let { pref->
        try {
            with(pref.edit()) {
                clear()
                commit()
            }
        } catch (th: Throwable) {
            AcLogUtil.e("AcSpUtils", "clear error: $th")
            // 加密时清空失败则按普通方式清空同名的sp
            if (encrypted) {
                // Clears the plain file of the same name and returns the result of that commit.
                context.getSharedPreferences(fileName, Context.MODE_PRIVATE).edit().clear().commit()
            }else {
                false
            }
        }
    }
}

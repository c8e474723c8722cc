/*
 * Wraps Gson parsing so that malformed JSON and other errors are logged and become null instead of
 * being thrown.
 */
package com.calnotec

import com.google.gson.Gson
import com.platform.usercenter.common.util.AcLogUtil

object AcJsonUtils {

    /**
     * @param json 字符串
     * @param clz bean类型的class
     * @return 异常时返回null
     */
    fun <T> stringToClass(json: String?, clz: Class<T>?): T? {
        var res: T? = null
        try {
            // Creates a new Gson for each call; a null json also yields null.
            res = Gson().fromJson(json, clz)
        } catch (t: Throwable) {
            AcLogUtil.e("AcJsonUtils", "stringToClass error: ${t.message}")
            res = null
        }
        return res
    }
}

/*
 * Wraps one lazily created Gson instance so that JSON conversion does not throw to its callers:
 * failures are logged under AcJsonUtils and become an empty string or null.
 */
package json

import com.google.gson.Gson
import com.platform.usercenter.common.util.AcLogUtil

object JsonUtil {
    private val gson by lazy { Gson() }

    /**
     * Returns "" when serializing throws.
     */
    @JvmStatic
    fun toJson(obj: Any?): String = try {
        gson.toJson(obj)
    } catch (t: Throwable) {
        AcLogUtil.e("AcJsonUtils", "toJson error: ${t.message}")
        ""
    }

    /**
     * Returns null when parsing throws.
     */
    @JvmStatic
    fun <T> fromJson(json: String?, clazz: Class<T>): T? = try {
        gson.fromJson(json, clazz)
    } catch (t: Throwable) {
        AcLogUtil.e("AcJsonUtils", "fromJson error: ${t.message}")
        null
    }
}

/*
 * Reads Android system properties by loading android.os.SystemProperties through the context's
 * class loader and calling its get or getBoolean method by reflection. Failures become an empty
 * string or false instead of propagating, except IllegalArgumentException from the string read.
 */
package com.oplus.cardigitalkey.utils

import android.content.Context

/**
 * 系统属性工具类，提供通过反射读取 Android 系统属性的安全方式
 */
class SystemPropertyUtil {
    companion object{
        /**
         * 使用反射安全读取系统属性
         *
         * @param context Context 用于获取类加载器
         * @param propertyKey 系统属性键名
         * @return 属性值，如果获取失败则返回空字符串
         * @throws IllegalArgumentException 反射调用参数不合法时抛出
         */
        fun getSystemProperty(context: Context, propertyKey: String?): String {
            var propertyValue = ""

            try {
                val classLoader = context.classLoader
                val contextClass = classLoader.loadClass("android.os.SystemProperties")
                val getMethod = contextClass.getMethod("get", String::class.java)
                // get is static, so the receiver passed to invoke is ignored. A failed load,
                // lookup or invocation leaves propertyValue as the empty string, except
                // IllegalArgumentException, which is rethrown.
                propertyValue = getMethod.invoke(contextClass, propertyKey) as String
            } catch (e: IllegalArgumentException) {
                throw e
            } catch (e: Exception) {
                // 忽略异常，返回空字符串
            }

            return propertyValue
        }

        fun getSystemPropertyBoolean(context: Context, propertyKey: String?): Boolean {
            return try {
                val classLoader = context.classLoader
                val clazz = classLoader.loadClass("android.os.SystemProperties")
                // In Kotlin, Boolean::class.java is the primitive boolean class, matching the
                // getBoolean(String, boolean) signature.
                val method = clazz.getDeclaredMethod(
                    "getBoolean",
                    String::class.java,
                    Boolean::class.java
                )
                (method.invoke(null, propertyKey, false) as? Boolean) ?: false
            } catch (e: Exception) {
                // Logs under the UwbUtil tag. Any failure yields false, as does a null or
                // non-Boolean result from invoke.
                Logger.error("UwbUtil", "getSystemPropertyBoolean Exception: $e")
                false
            }
        }
    }
}

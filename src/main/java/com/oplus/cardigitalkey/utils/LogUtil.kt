/*
 * Gates and tags Logcat output by a level that is fixed once per process. It is 1 when the test
 * manager reports testing enabled, 2 when persist.sys.assert.panic is true, and otherwise 3.
 * debug, info, warn and error each log only when the level is at or below their threshold (2, 3,
 * 4, 5). They prefix the tag with DKF.APP. and the message with the current thread name. The split
 * helpers cut long messages into pieces before logging.
 */
package com.oplus.cardigitalkey.utils

import android.util.Log
import com.oplus.cardigitalkey.dkf.test.TestDigitalKeyApiManager

/**
 * 日志类，根据日志级别决定是否打印log
 */
object LogUtil {
    // 级别越低，打印的日志越多
    private val sLevel: Int by lazy {
        // This is evaluated lazily on the first log call and never rechecked afterwards.
        if (TestDigitalKeyApiManager.getInstance().isTestEnabled) {
            1
        } else if (isAssertPanic2()) {
            2
        } else {
            3
        }
    }

    private fun getLevel(): Int {
        return sLevel
    }

    private fun isAssertPanic2(): Boolean {
        var result = false
        try {
            val systemProperties = Class.forName("android.os.SystemProperties")
            val getBooleanMethod =
                systemProperties.getDeclaredMethod("getBoolean", String::class.java, Boolean::class.java)
            // The property is read through reflection; a null result counts as false.
            result = getBooleanMethod.invoke(null, "persist.sys.assert.panic", false) as Boolean? ?: false
        } catch (e: Exception) {
            // Any reflection failure leaves result false, so the level falls back to 3.
            Log.e("DKF.APP.", "isAssertPanic(): $e")
        }
        return result
    }

    fun debug(tag: String, msg: String, tr: Throwable? = null) {
        // At the default level 3, debug output is dropped while info, warn and error still print.
        if (getLevel() <= 2) {
            Log.d("DKF.APP." + tag, "(${Thread.currentThread().name})$msg", tr)
        }
    }

    fun error(tag: String, msg: String, tr: Throwable? = null) {
        if (getLevel() <= 5) {
            Log.e("DKF.APP." + tag, "(${Thread.currentThread().name})$msg", tr)
        }
    }

    fun info(tag: String, msg: String, tr: Throwable? = null) {
        if (getLevel() <= 3) {
            Log.i("DKF.APP." + tag, "(${Thread.currentThread().name})$msg", tr)
        }
    }

    fun warn(tag: String, msg: String, tr: Throwable? = null) {
        if (getLevel() <= 4) {
            Log.w("DKF.APP." + tag, "(${Thread.currentThread().name})$msg", tr)
        }
    }

    fun infoSplit(tag: String, msg: String) {
        // Pieces are at most 2001 minus the tag length. For a 1-character tag, a 4500-character
        // message logs as 2000, 2000 and 500 characters. It uses the raw tag, with no prefix or
        // level check.
        var max = 2001 - tag.length
        if (msg.length > max) {
            var tempStr = msg
            while (tempStr.length > max) { // 循环提取左边字符串输出
                val left = tempStr.substring(0, max)
                Log.i(tag, left)
                tempStr = tempStr.substring(max)
            }
            Log.i(tag, tempStr)
        } else {
            Log.i(tag, msg)
        }
    }

    fun splitDebug(tag: String, msg: String, tr: Throwable? = null) {
        splitChunks(msg, 2000, { chunk -> debug(tag, chunk, tr) })
    }

    fun splitError(tag: String, msg: String, tr: Throwable?) {
        splitChunks(msg, 2000, { chunk -> error(tag, chunk, tr) })
    }

    private fun splitChunks(msg: String, chunkSize: Int, block: (String) -> Unit) {
        var i = 0
        while (true) {
            // With 4500 characters and chunkSize 2000, this yields the ranges [0,2000),
            // [2000,4000) and [4000,4500).
            val j = (i + chunkSize).coerceAtMost(msg.length)
            block(msg.subSequence(i, j).toString())
            // An empty message still sends one empty chunk before returning.
            if (j >= msg.length) return
            i = j
        }
    }
}

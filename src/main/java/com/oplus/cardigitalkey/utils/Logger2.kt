/*
 * Filters and forwards log output to android.util.Log under a "DKF.APP." tag prefix, with the
 * thread name prepended, using one volatile level shared by all calls. The level is computed in
 * the init block and again by refreshLogLevel, which the settings observer calls when
 * "log_switch_type" changes. It is 1 when the test manager reports testing enabled, 2 when
 * persist.sys.assert.panic is true, and 3 otherwise. Each level method compares the level against
 * its own threshold: debug needs 2 or lower and info 3 or lower, while warn and error pass at
 * every level the code assigns. The many short-named methods only forward to those four.
 */
package com.oplus.cardigitalkey.utils

import android.content.Context
import android.database.ContentObserver
import android.provider.Settings
import android.util.Log
import com.oplus.cardigitalkey.dkf.test.TestDigitalKeyApiManager

object Logger2 {

    /**
     * Written from the observer callback and read from any logging thread, hence volatile.
     */
    @Volatile
    private var logLevel: Int

    @JvmStatic
    fun refreshLogLevel() {
        updateLogLevel()
    }

    // 级别越小输出的日志越多
    @JvmStatic
    private fun updateLogLevel() {
        logLevel = when {
            TestDigitalKeyApiManager.getInstance().isTestEnabled -> 1
            isAssertPanic2() -> 2
            else -> 3
        }
    }

    // 通过反射读取 persist.sys.assert.panic
    private fun isAssertPanic2(): Boolean {
        try {
            // SystemProperties is not public API, so it is reached by reflection; any failure is
            // logged and treated as false.
            val sp = Class.forName("android.os.SystemProperties")
            val getMethod = sp.getDeclaredMethod(
                "getBoolean",
                String::class.java,
                Boolean::class.javaPrimitiveType
            )
            val isAssertPanic =
                getMethod.invoke(null, "persist.sys.assert.panic", false) as Boolean?
            if (isAssertPanic != null) {
                return isAssertPanic
            }
        } catch (ex: Exception) {
            Log.e("DKF.APP.", "isAssertPanic(): $ex")
        }
        return false
    }

    @JvmStatic
    fun registerLogSwitchObserver(context: Context) {
        // With a null Handler the callback is not posted to a specific looper; each change simply
        // recomputes the level.
        val observer = object : ContentObserver(null) {
            override fun onChange(selfChange: Boolean) {
                refreshLogLevel()
            }
        }
        context.contentResolver.registerContentObserver(
            Settings.System.getUriFor("log_switch_type"), true, observer
        )
    }

    @JvmStatic
    @JvmOverloads
    fun debugLong(TAG: String, msg: String, e: Throwable? = null) {
        val MAX_LEN = 1500
        // A 3200-character message becomes three debug lines of 1500, 1500 and 200 characters,
        // each filtered the same way as debug.
        msg.chunked(MAX_LEN).forEach {
            debug(TAG, it, e)
        }
    }

    @JvmStatic
    @JvmOverloads
    fun warn(TAG: String, msg: String, e: Throwable? = null) {
        if (logLevel <= 4) {
            val tname = Thread.currentThread().name
            Log.w("DKF.APP.$TAG", "($tname)$msg", e)
        }
    }

    @JvmStatic
    @JvmOverloads
    fun debug(TAG: String, msg: String, e: Throwable? = null) {
        if (logLevel <= 2) {
            val tname = Thread.currentThread().name
            Log.d("DKF.APP.$TAG", "($tname)$msg", e)
        }
    }

    @JvmStatic
    @JvmOverloads
    fun error(TAG: String, msg: String, e: Throwable? = null) {
        if (logLevel <= 5) {
            val tname = Thread.currentThread().name
            Log.e("DKF.APP.$TAG", "($tname)$msg", e)
        }
    }

    @JvmStatic
    @JvmOverloads
    fun info(TAG: String, msg: String, e: Throwable? = null) {
        if (logLevel <= 3) {
            val tname = Thread.currentThread().name
            Log.i("DKF.APP.$TAG", "($tname)$msg", e)
        }
    }

    @JvmStatic
    fun infoLong(TAG: String, msg: String) {
        var currentMsg = msg
        val maxTagLength = 2001
        // With TAG "DKF" each piece is 1998 characters, so a 4000-character message logs as 1998,
        // 1998 and 4. Unlike info, this path ignores logLevel and adds neither the tag prefix nor
        // the thread name.
        val maxMsgLength = maxTagLength - TAG.length // 减去Tag长度后的剩余长度
        while (currentMsg.length > maxMsgLength) {
            val partialMsg = currentMsg.substring(0, maxMsgLength)
            Log.i(
                TAG,
                partialMsg
            )
            currentMsg = currentMsg.substring(maxMsgLength)
        }
        Log.i(TAG, currentMsg)
    }

    // The other names callers use for the same levels.
    val instance: Logger2 get() = this

    @JvmStatic @JvmOverloads
    fun d(TAG: String, msg: String, e: Throwable? = null) = debug(TAG, msg, e)

    @JvmStatic @JvmOverloads
    fun logDebug(TAG: String, msg: String, e: Throwable? = null) = debug(TAG, msg, e)

    @JvmStatic
    fun log(TAG: String, msg: String) = debug(TAG, msg)

    @JvmStatic
    fun logDebugLong(TAG: String, msg: String) = debugLong(TAG, msg)

    /** APDU traces carry key material, so they go out at debug level only. */
    @JvmStatic
    fun debugApdu(TAG: String, msg: String) = debug(TAG, msg)

    @JvmStatic
    fun i(TAG: String, msg: String) = info(TAG, msg)

    @JvmStatic
    fun w(TAG: String, msg: String) = warn(TAG, msg)

    @JvmStatic
    fun warning(TAG: String, msg: String) = warn(TAG, msg)

    @JvmStatic
    fun logWarn(TAG: String, msg: String) = warn(TAG, msg)

    @JvmStatic @JvmOverloads
    fun e(TAG: String, msg: String, e: Throwable? = null) = error(TAG, msg, e)

    @JvmStatic @JvmOverloads
    fun loge(TAG: String, msg: String, e: Throwable? = null) = error(TAG, msg, e)

    @JvmStatic @JvmOverloads
    fun logError(TAG: String, msg: String, e: Throwable? = null) = error(TAG, msg, e)

    @JvmStatic
    fun exception(TAG: String, msg: String, e: Throwable?) = error(TAG, msg, e)

    @JvmStatic
    fun logException(TAG: String, msg: String, e: Throwable?) = error(TAG, msg, e)

    init {
        // Applies the same rule as updateLogLevel. It runs once when the object is first used, so
        // logLevel has a value before any call reads it.
        logLevel = when {
            TestDigitalKeyApiManager.getInstance().isTestEnabled -> 1
            isAssertPanic2() -> 2
            else -> 3
        }
    }
}

/** The name the Kotlin callers import; the same logger. */
typealias Logger = Logger2

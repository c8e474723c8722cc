/*
 * Sends every log call either to an installed IAcLogImpl or to android.util.Log. Each tag gets the
 * "AC_SDK" prefix and the module name set by init. Debug messages reach Log.d only when the switch
 * set by switchDebug is on or a system assert property reads "true". An installed implementation
 * receives all levels, debug included, with no switch check. The module name and implementation
 * are read at call time, so messages logged before init or setLogImpl use the initial values.
 */
package com.platform.usercenter.common.util

import android.util.Log
import androidx.annotation.Keep
import android.os.SystemProperties

@Keep
object AcLogUtil {
    private const val PREFIX = "AC_SDK"
    private var module = ""
    /**
     * Only controls the Log.d fallback. It has no effect when a logImpl is installed.
     */
    private var debugSwitch = false

    private var logImpl: IAcLogImpl? = null

    private const val PERSIST_SYS_ASSERT_PANIC = "persist.sys.assert.panic"

    private const val PERSIST_SYS_ASSERT_ENABLE = "persist.sys.assert.enable"

    @JvmStatic
    fun getDebugSwitch(): Boolean {
        // The system properties are re-read on every call, so changing them takes effect without
        // restarting.
        return debugSwitch || isOpenSysLog()
    }

    @JvmStatic
    fun setLogImpl(logImpl: IAcLogImpl) {
        AcLogUtil.logImpl = logImpl
    }

    @JvmStatic
    fun init(module: String) {
        this.module = module
    }

    @JvmStatic
    fun switchDebug(debugSwitch: Boolean) {
        AcLogUtil.debugSwitch = debugSwitch
    }

    @JvmStatic
    fun i(tag: String, msg: String) {
        val tagF = getTag(tag)
        if (logImpl != null) {
            logImpl?.i(tagF, msg)
        } else {
            Log.i(tagF, msg)
        }
    }

    @JvmStatic
    fun d(tag: String, msg: String) {
        val tagF = getTag(tag)
        if (logImpl != null) {
            // With a custom implementation, debug messages are forwarded whatever the switch says.
            logImpl?.d(tagF, msg)
        } else if (getDebugSwitch()) {
            Log.d(tagF, msg)
        }
    }

    @JvmStatic
    fun w(tag: String, msg: String) {
        val tagF = getTag(tag)
        if (logImpl != null) {
            logImpl?.w(tagF, msg)
        } else {
            Log.w(tagF, msg)
        }
    }

    @JvmStatic
    fun e(tag: String, msg: String) {
        val tagF = getTag(tag)
        if (logImpl != null) {
            logImpl?.e(tagF, msg)
        } else {
            Log.e(tagF, msg)
        }
    }

    @JvmStatic
    fun e(tag: String, msg: String, t: Throwable) {
        val tagF = getTag(tag)
        // The stack trace is appended to the message text because the implementation interface is
        // given only a tag and a message.
        val message = msg + "\n" + Log.getStackTraceString(t)
        if (logImpl != null) {
            logImpl?.e(tagF, message)
        } else {
            Log.e(tagF, message)
        }
    }

    @JvmStatic
    fun s(tag: String, msg: String) {
        // Intentionally prints nothing.
    }

    private fun getTag(tag: String): String {
        // For example, module "pay" and tag "Net" give "AC_SDK_pay_Net".
        return "$PREFIX" + "_" + module + "_" + tag
    }

    /**
     * 判断是否打开系统日志
     */
    private fun isOpenSysLog(): Boolean {
        // An unset property falls back to "false". The comparison ignores case, so "TRUE" also
        // turns logging on.
        val panic = SystemProperties.get(PERSIST_SYS_ASSERT_PANIC, "false")
        val enable = SystemProperties.get(PERSIST_SYS_ASSERT_ENABLE, "false")
        return "true".equals(panic, ignoreCase = true) || "true".equals(enable, ignoreCase = true)
    }
}

/*
 * Ends the running app process by killing its own process id.
 */
package com.oplus.cardigitalkey.utils

import android.os.Process

object ProcessUtils {
    @JvmStatic
    fun killSelfProcess() {
        Logger.debug("ProcessUtils", "self killProcess")
        Process.killProcess(Process.myPid())
    }
}

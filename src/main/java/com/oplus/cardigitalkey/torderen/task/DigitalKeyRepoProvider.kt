/*
 * Supplier that builds a digital key repository for the APPLET operation type from the application
 * context.
 */
package com.oplus.cardigitalkey.torderen.task

import com.jalrovik.utils.AppUtil
import com.oplus.cardigitalkey.dkf.storage2.TorderenDigitalKeyRepo
import com.oplus.cardigitalkey.dkf.storage2.TorderenDigitalKeyRepoFactory
import com.oplus.cardigitalkey.dkf.storage2.OperateType

object DigitalKeyRepoProvider: () -> TorderenDigitalKeyRepo {
    override fun invoke(): TorderenDigitalKeyRepo {
        val appContext = AppUtil.getAppContext()
        // The factory is called again on each invoke, because the result is not cached here.
        return TorderenDigitalKeyRepoFactory.createRepo(appContext,OperateType.APPLET)
    }
}

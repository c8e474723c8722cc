/*
 * Supplies a digital-key repo for the APPLET operate type, built on demand from the application
 * context.
 */
package com.oplus.cardigitalkey.dkf.task.net.torderen

import com.jalrovik.utils.AppUtil
import com.oplus.cardigitalkey.dkf.storage2.TorderenDigitalKeyRepo
import com.oplus.cardigitalkey.dkf.storage2.TorderenDigitalKeyRepoFactory
import com.oplus.cardigitalkey.dkf.storage2.OperateType

/**
 * 为 TorderenCloudRepositroyImpl 提供 APPLET 类型的 TorderenDigitalKeyRepo
 */
internal object TorderenCloudRepositroyImplDigitalKeyRepoApplet: () -> TorderenDigitalKeyRepo {
    override fun invoke(): TorderenDigitalKeyRepo {
        val context = AppUtil.getAppContext()
        // This object caches no repo, so every invoke goes back to the factory.
        return TorderenDigitalKeyRepoFactory.createRepo(context, OperateType.APPLET)
    }

}

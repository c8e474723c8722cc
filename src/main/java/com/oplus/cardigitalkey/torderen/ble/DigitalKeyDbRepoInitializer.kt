/*
 * Supplies, as a no-argument function object, a digital key repository built from the application
 * context with the DB operate type.
 */
package com.oplus.cardigitalkey.torderen.ble

import com.jalrovik.utils.AppUtil
import com.oplus.cardigitalkey.dkf.storage2.TorderenDigitalKeyRepo
import com.oplus.cardigitalkey.dkf.storage2.TorderenDigitalKeyRepoFactory
import com.oplus.cardigitalkey.dkf.storage2.OperateType

/**
 * 创建数据库类型的数字钥匙仓库
 **/
internal object DigitalKeyDbRepoInitializer : () -> TorderenDigitalKeyRepo {
    /**
     * Each call asks the factory again; no repository is cached here.
     */
    override fun invoke(): TorderenDigitalKeyRepo {
        val context = AppUtil.getAppContext()
        return TorderenDigitalKeyRepoFactory.createRepo(context, OperateType.DB)
    }
}

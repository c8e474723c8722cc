/*
 * Connects the global configuration product from ControlFactory to BaseControl, with
 * GlobalConfigEntity as its entity class. subscribe chains calls on the shared control from
 * productInfo.b(), with emptyList() as the default and GlobalConfigEntity given to d. It forwards
 * onChange, logs any error at debug level and saves the result in subscription, which release
 * disposes of.
 */
package com.oplus.nearx.track.internal.remoteconfig.control

import com.heytap.nearx.cloudconfig.observable.Scheduler
import com.oplus.nearx.track.internal.remoteconfig.ControlFactory
import com.oplus.nearx.track.internal.remoteconfig.cloudconfig.entity.GlobalConfigEntity
import com.oplus.nearx.track.internal.utils.LoggerProvider

/**
 * 全局配置控制类
 * 负责管理和订阅全局配置实体
 */
class GlobalConfigControl(appId: Long, debug: Boolean) : BaseControl<List<GlobalConfigEntity>>(ControlFactory.createGlobalConfigProduct(appId, debug)) {

    /** 配置订阅者 */
    private var subscription: com.heytap.nearx.cloudconfig.observable.a_2? = null


    override fun getEntityClass(): Class<*> = GlobalConfigEntity::class.java

    override fun release() {
        super.release()
        // Comes after the base release; an exception from a() is caught by runCatching, which also
        // skips setting the field to null.
        runCatching {
            subscription?.a()
            subscription = null
        }
    }

    /**
     * 订阅配置变化
     * @param onChange 配置变化回调函数
     */
    fun subscribe(onChange: (List<GlobalConfigEntity>) -> Unit) {
        subscription = control.E(productInfo.b())
            .b(emptyList())
            .d(GlobalConfigEntity::class.java)
            .l(Scheduler.f.b())
            .j(onChange) {
                LoggerProvider.getLogger().d(TAG, "subscribe error: ${it.message}")
            }
    }

    companion object {
        /** 日志标签 */
        private const val TAG = "GlobalConfigControl"
    }
}

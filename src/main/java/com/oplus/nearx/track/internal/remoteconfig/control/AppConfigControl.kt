/*
 * Connects the app configuration product from ControlFactory to BaseControl, with AppConfigEntity
 * as its single entity class. subscribe builds a chain on the shared control starting from
 * productInfo.b(). It passes a fresh AppConfigEntity as the default, where the list controls pass
 * emptyList(), then hands onChange on and logs errors at debug level. The result is stored in
 * subscription, which release disposes of after the base release.
 */
package com.oplus.nearx.track.internal.remoteconfig.control

import com.heytap.nearx.cloudconfig.observable.Scheduler
import com.oplus.nearx.track.internal.remoteconfig.ControlFactory
import com.oplus.nearx.track.internal.remoteconfig.cloudconfig.entity.AppConfigEntity
import com.oplus.nearx.track.internal.utils.LoggerProvider

/**
 * 应用级配置控制类
 * 负责管理和订阅应用程序特定的配置实体
 */
class AppConfigControl(appId: Long, debug: Boolean) : BaseControl<AppConfigEntity>(ControlFactory.createAppConfigProduct(appId, debug)) {

    /** 配置订阅者 */
    private var subscription: com.heytap.nearx.cloudconfig.observable.a_2? = null


    override fun getEntityClass(): Class<*> = AppConfigEntity::class.java

    override fun release() {
        super.release()
        // If a() throws, runCatching swallows the exception, and the assignment to null is then
        // skipped.
        runCatching {
            subscription?.a()
            subscription = null
        }
    }

    /**
     * 订阅配置变化
     * @param onChange 配置变化回调函数
     */
    fun subscribe(onChange: (AppConfigEntity) -> Unit) {
        subscription = control.E(productInfo.b())
            .b(AppConfigEntity())
            .c(AppConfigEntity::class.java)
            .l(Scheduler.f.b())
            .j(onChange) {
                LoggerProvider.getLogger().d(TAG, "subscribe error: ${it.message}")
            }
    }

    companion object {
        /** 日志标签 */
        private const val TAG = "AppConfigControl"
    }
}

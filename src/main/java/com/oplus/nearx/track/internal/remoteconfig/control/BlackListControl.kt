/*
 * Connects the event blacklist product from ControlFactory to BaseControl, with EventBlackEntity
 * as its entity class. subscribe chains calls on the shared control from productInfo.b(), with
 * emptyList() as the default and EventBlackEntity passed to d. It hands onChange on, logs errors
 * at debug level and keeps the result in subscription, which release disposes of.
 */
package com.oplus.nearx.track.internal.remoteconfig.control

import com.heytap.nearx.cloudconfig.observable.Scheduler
import com.oplus.nearx.track.internal.remoteconfig.ControlFactory
import com.oplus.nearx.track.internal.remoteconfig.cloudconfig.entity.EventBlackEntity
import com.oplus.nearx.track.internal.utils.LoggerProvider

/**
 * 事件黑名单控制类
 * 负责管理和订阅事件黑名单实体
 */
class BlackListControl(appId: Long, debug: Boolean) : BaseControl<List<EventBlackEntity>>(ControlFactory.createBlackListProduct(appId, debug)) {

    /** 配置订阅者 */
    private var subscription: com.heytap.nearx.cloudconfig.observable.a_2? = null


    override fun getEntityClass(): Class<*> = EventBlackEntity::class.java

    override fun release() {
        super.release()
        // Runs after the base release; an exception from a() is swallowed here and then leaves the
        // field set.
        runCatching {
            subscription?.a()
            subscription = null
        }
    }

    /**
     * 订阅配置变化
     * @param onChange 配置变化回调函数
     */
    fun subscribe(onChange: (List<EventBlackEntity>) -> Unit) {
        subscription = control.E(productInfo.b())
            .b(emptyList())
            .d(EventBlackEntity::class.java)
            .l(Scheduler.f.b())
            .j(onChange) {
                LoggerProvider.getLogger().d(TAG, "subscribe error: ${it.message}")
            }
    }

    companion object {
        /** 日志标签 */
        private const val TAG = "BlackListControl"
    }
}

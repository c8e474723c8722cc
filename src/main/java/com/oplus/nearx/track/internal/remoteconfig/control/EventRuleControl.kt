/*
 * Connects the event rule product from ControlFactory to BaseControl, with EventRuleEntity as its
 * entity class. subscribe chains calls on the shared control from productInfo.b(), passing
 * emptyList() as the default and EventRuleEntity to d. It forwards onChange, logs failures at
 * debug level and stores the result in subscription, which release disposes of.
 */
package com.oplus.nearx.track.internal.remoteconfig.control

import com.heytap.nearx.cloudconfig.observable.Scheduler
import com.oplus.nearx.track.internal.remoteconfig.ControlFactory
import com.oplus.nearx.track.internal.remoteconfig.cloudconfig.entity.EventRuleEntity
import com.oplus.nearx.track.internal.utils.LoggerProvider

/**
 * 事件规则控制类
 * 负责管理和订阅事件规则实体
 */
class EventRuleControl(appId: Long, debug: Boolean) : BaseControl<List<EventRuleEntity>>(ControlFactory.createEventRuleProduct(appId, debug)) {

    /** 配置订阅者 */
    private var subscription: com.heytap.nearx.cloudconfig.observable.a_2? = null


    override fun getEntityClass(): Class<*> = EventRuleEntity::class.java

    override fun release() {
        super.release()
        // Follows the base release; if a() throws, runCatching swallows it and the field keeps its
        // old value.
        runCatching {
            subscription?.a()
            subscription = null
        }
    }

    /**
     * 订阅配置变化
     * @param onChange 配置变化回调函数
     */
    fun subscribe(onChange: (List<EventRuleEntity>) -> Unit) {
        subscription = control.E(productInfo.b())
            .b(emptyList())
            .d(EventRuleEntity::class.java)
            .l(Scheduler.f.b())
            .j(onChange) {
                LoggerProvider.getLogger().d(TAG, "subscribe error: ${it.message}")
            }
    }

    companion object {
        /** 日志标签 */
        private const val TAG = "EventRuleControl"
    }
}

/*
 * Specialises BaseControl for global domain entities. Its product comes from ControlFactory for
 * the given appId and debug flag. subscribe opens a stream of a_2 lists and keeps its handle, and
 * release runs the base teardown first and then disposes of that handle.
 */
package com.oplus.nearx.track.internal.remoteconfig.control

import com.heytap.nearx.cloudconfig.a_2
import com.heytap.nearx.cloudconfig.b_2
import com.heytap.nearx.cloudconfig.observable.Scheduler
import com.oplus.nearx.track.internal.remoteconfig.ControlFactory
import com.oplus.nearx.track.internal.utils.LoggerProvider

/**
 * 全局域名控制类
 * 负责管理和订阅全局域名实体
 */
class GlobalDomainControl(appId: Long, debug: Boolean) : BaseControl<List<a_2>>(ControlFactory.createGlobalDomainProduct(appId, debug)) {

    /** 配置订阅者 */
    private var subscription: com.heytap.nearx.cloudconfig.observable.a_2? = null


    override fun getEntityClass(): Class<*> = a_2::class.java

    override fun release() {
        super.release()
        // runCatching swallows any error from disposal, so release still completes.
        runCatching {
            subscription?.a()
            subscription = null
        }
    }

    /**
     * 订阅配置变化
     * @param onChange 配置变化回调函数
     */
    fun subscribe(onChange: (List<a_2>) -> Unit) {
        // Queries with productInfo.b() and version 1, the same pair the base resolver returns;
        // results arrive on Scheduler.f.b() and errors are only logged.
        subscription = control.x(b_2::class.java, productInfo.b(), 1).a()
                .l(Scheduler.f.b())
                .j(onChange) {
                    LoggerProvider.getLogger().d(TAG, "subscribe error: ${it.message}")
                }
    }

    companion object {
        /** 日志标签 */
        private const val TAG = "GlobalDomainControl"
    }
}

/*
 * Matches a ControlResultListener when its callback equals the given listener's callback by ==,
 * not by listener identity.
 */
package com.oplus.cardigitalkey.dkf.listener

// 辅助函数，用于生成移除监听器时过滤列表的条件
internal class RemoveListenerFilter1(private val listener: BaseListener): (ControlResultListener) -> Boolean {
    override fun invoke(it: ControlResultListener): Boolean {
        return it.callback == listener.callback
    }
}

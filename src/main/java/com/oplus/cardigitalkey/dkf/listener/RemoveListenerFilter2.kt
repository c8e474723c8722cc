/*
 * Matches a VehicleConnectionStateListener when its callback equals the given listener's callback
 * by ==, not by identity.
 */
package com.oplus.cardigitalkey.dkf.listener

// 辅助函数，用于生成移除监听器时过滤列表的条件
internal class RemoveListenerFilter2(private val listener: BaseListener): (VehicleConnectionStateListener) -> Boolean {
    override fun invoke(it: VehicleConnectionStateListener): Boolean {
        return it.callback == listener.callback
    }
}

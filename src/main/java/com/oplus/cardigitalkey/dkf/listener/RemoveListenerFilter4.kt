/*
 * Matches a KeyStateListener when its callback equals the given listener's callback by ==, not by
 * identity.
 */
package com.oplus.cardigitalkey.dkf.listener

// 辅助函数，用于生成移除监听器时过滤列表的条件
internal class RemoveListenerFilter4(private val listener: BaseListener): (KeyStateListener) -> Boolean {
    override fun invoke(it: KeyStateListener): Boolean {
        return it.callback == listener.callback
    }
}

/*
 * Matches any ControlResultListener whose packageName equals the stored name, so every entry from
 * that package qualifies.
 */
package com.oplus.cardigitalkey.dkf.listener

// 辅助函数，用于生成移除监听器时过滤列表的条件
internal class RemoveListenerByPackageNameFilter1(private val packageName: String): (ControlResultListener) -> Boolean {
    override fun invoke(it: ControlResultListener): Boolean {
        return it.packageName == packageName
    }
}

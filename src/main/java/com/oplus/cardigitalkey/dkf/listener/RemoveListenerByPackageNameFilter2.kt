/*
 * Matches any VehicleConnectionStateListener whose packageName equals the stored name, so every
 * entry from that package qualifies.
 */
package com.oplus.cardigitalkey.dkf.listener

// 辅助函数，用于生成移除监听器时过滤列表的条件
internal class RemoveListenerByPackageNameFilter2(private val packageName: String): (VehicleConnectionStateListener) -> Boolean {
    override fun invoke(it: VehicleConnectionStateListener): Boolean {
        return it.packageName == packageName
    }
}

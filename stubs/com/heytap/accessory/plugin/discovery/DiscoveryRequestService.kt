/*
 * Stand-in for the accessory discovery service (package com.heytap.accessory, action
 * com.heytap.accessory.plugin.discovery.action.RQSERVICE) that DiscoveryClient binds. It keeps the
 * scan filters each app id registers; while discovery runs for a filter it scans what advertises in
 * range every 200 ms (by address, or by resolving it with the filter's IRK) and reports each
 * advertisement the filter matches to the plugin's provider: call() with the extras
 * oplus_car_link_plugin_key_app_id / _scan_result / _filter_id.
 */
package com.heytap.accessory.plugin.discovery

import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.content.Context
import android.net.Uri
import android.os.Bundle
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

class DiscoveryRequestService(private val context: Context, private val providerAuthority: String) : IDiscoveryRequest.Stub() {
    /** Something in range: its advertisement, or null while it does not advertise. */
    fun interface Advertiser {
        fun advertisement(): ScanResult?
    }

    val inRange = CopyOnWriteArrayList<Advertiser>()

    /** (app id, filter id) to its filter, and the ones being discovered. */
    private val filters = ConcurrentHashMap<Pair<String, String>, ScanFilter>()
    private val running = ConcurrentHashMap.newKeySet<Pair<String, String>>()
    private val scanner = Executors.newSingleThreadScheduledExecutor { Thread(it, "accessory-discovery").apply { isDaemon = true } }

    init {
        scanner.scheduleWithFixedDelay({ runCatching { scan() } }, 200, 200, TimeUnit.MILLISECONDS)
    }

    private fun scan() {
        for (request in running) {
            val filter = filters[request] ?: continue
            for (advertiser in inRange) {
                val result = advertiser.advertisement() ?: continue
                if (!matches(filter, result)) continue
                context.contentResolver.call(Uri.parse("content://$providerAuthority"), "onDeviceFound", null, Bundle().apply {
                    putString("oplus_car_link_plugin_key_app_id", request.first)
                    putParcelable("oplus_car_link_plugin_key_scan_result", result)
                    putString("oplus_car_link_plugin_key_filter_id", request.second)
                })
            }
        }
    }

    /** A filter with an IRK takes each address that resolves with it (ah: AES-128 of prand, as in BLE's RPA); else ScanFilter.matches. */
    private fun matches(filter: ScanFilter, result: ScanResult): Boolean {
        val irk = filter.irk ?: return filter.matches(result)
        val address = result.device.address.split(":").map { it.toInt(16).toByte() }.toByteArray()
        val block = Cipher.getInstance("AES/ECB/NoPadding").apply { init(Cipher.ENCRYPT_MODE, SecretKeySpec(irk, "AES")) }
            .doFinal(ByteArray(13) + address.copyOfRange(0, 3))
        return block.copyOfRange(13, 16).contentEquals(address.copyOfRange(3, 6))
    }

    override fun registerDeathListener(remoteMessenger: RemoteMessenger?, iDeathListener: IDeathListener?) {}

    override fun registerDiscoveryRequest(str: String, str2: String, list: List<RequestInfo>): Int {
        list.forEach { filters[str2 to it.filterId] = it.scanFilter }
        return 0
    }

    override fun unregisterDiscoveryRequest(str: String, str2: String, list: List<String>): Int {
        list.forEach { filters.remove(str2 to it); running.remove(str2 to it) }
        return 0
    }

    override fun unregisterDiscoveryRequestWithAppId(str: String, str2: String): Int {
        filters.keys.removeIf { it.first == str2 }
        running.removeIf { it.first == str2 }
        return 0
    }

    /** Only registered filters can be discovered: 1 when one of them is not. */
    override fun startDiscovery(str: String, str2: String, list: List<String>): Int {
        if (list.any { !filters.containsKey(str2 to it) }) return 1
        list.forEach { running.add(str2 to it) }
        return 0
    }

    override fun stopDiscovery(str: String, str2: String, list: List<String>): Int {
        list.forEach { running.remove(str2 to it) }
        return 0
    }

    override fun stopDiscoveryWithAppId(str: String, str2: String): Int {
        running.removeIf { it.first == str2 }
        return 0
    }

    override fun pauseDiscovery(str: String, str2: String, list: List<String>): Int = stopDiscovery(str, str2, list)

    override fun resumeDiscovery(str: String, str2: String, list: List<String>): Int = startDiscovery(str, str2, list)

    override fun isDiscoverySupported(): Boolean = true
}

/*
 * Declares the contract for a BLE link that connects from a scan result. It fixes the GATT service
 * and characteristic UUIDs, exposes link and authentication state, serves per-package data
 * listeners and runs measurement sessions. Established channels are published through
 * connectionFlow.
 */
package com.oplus.cardigitalkey.torderen.ble

import android.bluetooth.le.ScanResult
import android.content.Context
import android.os.ParcelUuid
import kotlinx.coroutines.flow.SharedFlow
import app.lifecycle.LifecycleProvider
import java.util.UUID

interface BleConnectionController : LifecycleProvider {
    companion object {
        /**
         * BleGattCallback looks up the service by serviceUuid and enables notifications on both
         * the read and the notify characteristics. It takes incoming data only from
         * notifyCharacteristicUuid.
         */
        val serviceUuid: ParcelUuid = ParcelUuid.fromString("0000FCD1-0000-1000-8000-00805F9B34FB")
        val readCharacteristicUuid: UUID = UUID.fromString("0000FFF1-0000-1000-8000-00805F9B34FB")
        val notifyCharacteristicUuid: UUID = UUID.fromString("0000FFF2-0000-1000-8000-00805F9B34FB")
        private val clientConfigDescriptorUuid: UUID = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB")
        private val userDescriptionUuid: UUID = UUID.fromString("00002901-0000-1000-8000-00805F9B34FB")
    }

    /** The BLE authentication status the SE last reported (0 none, 1 or 2), see setBleAuthStatus. */
    val bleAuthStatus: Int

    /** The link state: 0 idle, 1 connecting, 2 connected. */
    fun getLinkState(): Int

    /** Stores the BLE authentication status. */
    fun setBleAuthStatus(status: Int)
    fun startMeasurementSession(isPreDiscovery: Boolean): Int
    /**
     * removeDataListener takes the same package name that is passed here.
     */
    fun setDataListener(listener: BleDataListener, packageName: String)
    suspend fun preStartCSMeasurementSession(isPreDiscovery: Boolean): Int
    suspend fun connectToScanResult(context: Context, scanResult: ScanResult)
    val connectionFlow: SharedFlow<BluetoothDataChannel>
    val deviceInfo: MutableMap<String, Any?>
    fun removeDataListener(packageName: String)
    /**
     * Defaults to -1, the same state BleGattCallback passes to its connector when a failure it
     * detects itself has no GATT status.
     */
    fun disconnect(status: Int = -1)
    fun stopMeasurementSession()
    val keyId: ByteArray
}

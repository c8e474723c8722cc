/*
 * Keeps one BLE connector and one scanner per device id, keyed by the hex form of the id bytes,
 * and creates each lazily on first use. A connect request looks up or creates the connector and
 * returns it at once if it is already connected. Otherwise it gets a scan result, either from that
 * id's scanner or from the caller, and connects to it within a 15-second timeout. Each new
 * connector's lifecycle feeds a shared composite lifecycle, which the object exposes as its own.
 * An account logout disconnects and drops every connector.
 */
package com.oplus.cardigitalkey.torderen.ble

import android.bluetooth.BluetoothDevice
import android.bluetooth.le.ScanResult
import android.content.Context
import app.lifecycle.CompositeLifecycle
import app.lifecycle.LifecycleProvider
import app.lifecycle.LifecycleSource
import com.oplus.cardigitalkey.torderen.core.getWorkScope
import com.oplus.cardigitalkey.torderen.task.ApiException
import com.oplus.cardigitalkey.utils.Logger2
import com.platform.usercenter.account.ams.AcAccountManager
import com.platform.usercenter.account.ams.ILogoutCallback
import kotlinx.coroutines.withTimeout

object TORDERENBleConnectorManager: Sequence<BleConnectionController>, LifecycleProvider, ILogoutCallback {

    // The name other callers use for the object itself.
    val instance: TORDERENBleConnectorManager get() = this


    init {
        // Runs once, when the object is first accessed; from then on each logout reaches onLogout.
        AcAccountManager.registerLogoutCallback(this)
    }

    /**
     * Both maps are guarded by synchronizing on the map itself. Scanners are never removed, and
     * connectors are removed only all at once by disconnectAll.
     */
    private val connectors = HashMap<String, BleConnector>()
    private val scanners = HashMap<String, BleScanner>()
    private fun getScanner(targetDevice: ByteArray): BleScanner {
        return synchronized(scanners) {
            val key = bytesToKey(targetDevice)
            scanners.getOrPut(key) {
                // Created only on the first request for an id and reused for every later scan of
                // that id.
                AutoSwitchBleScanner().withScope(getWorkScope())
            }
        }
    }

    private val compositeLifecycle = CompositeLifecycle(this)

    private suspend fun connect(
        context: Context,
        targetDevice: ByteArray,
        scan: suspend BleConnectionController.() -> ScanResult
    ): BleConnectionController {
        val connector = getConnector(targetDevice)
        // An already-connected connector skips scanning, so the scan lambda may never run.
        if (connector.isConnected) return connector
        // The lambda gets the connector as its receiver, though both callers ignore it.
        val scanResult = scan(connector)
        connector.connectToScanResult(context, scanResult)
        return connector
    }

    private fun createConnector(keyId: ByteArray): BleConnector {
        return BleConnector(getWorkScope(), keyId).also {
            // Runs only inside getOrPut, so each connector is observed exactly once.
            it.lifecycle.addObserver(compositeLifecycle)
        }
    }

    // Map keys are the hex form of the id bytes.
    @OptIn(ExperimentalStdlibApi::class)
    private fun bytesToKey(deviceId: ByteArray): String {
        // For example, bytes 0x0A, 0xFF give "0aff", lowercase with no separators, so equal
        // contents in different arrays map to the same key.
        return deviceId.toHexString(HexFormat.Default)
    }

    private fun getConnector(keyId: ByteArray): BleConnectionController {
        return synchronized(connectors) {
            val key = bytesToKey(keyId)
            connectors.getOrPut(key) {
                createConnector(keyId)
            }
        }
    }

    /**
     * Finds whether a Bluetooth connection exists and is in a connected state based on the given device ID.
     *
     * @param keyId The ID of device to find as a ByteArray.
     * @return Returns true if the device exists and is connected, otherwise false.
     */
    fun isConnected(keyId: ByteArray): Boolean {
        // No connector for the id, such as after a logout, yields false.
        return findConnectorById(keyId)?.isConnected == true
    }

    /**
     * Checks whether any managed connector matches the given Bluetooth device.
     *
     * @param device The BluetoothDevice object to find.
     * @return Returns true if a connector matches the device, otherwise false.
     */
    fun isConnectedDevice(device: BluetoothDevice): Boolean {
        synchronized(connectors) {
            // Connection state is not checked here; the first connector that isSameDevice accepts
            // returns true.
            connectors.entries.forEach { entry ->
                if (entry.value.isSameDevice(device)) {
                    return true
                }
            }
        }
        return false
    }

    fun updateDeviceState(bluetoothDevice: BluetoothDevice, event: Int, msg: Int) {
        connectors.values.forEach { connector ->
            if (connector.getBluetoothDevice() == bluetoothDevice) {
                // Every connector whose device equals the given one gets the event, passed with
                // its own keyId.
                connector.pairDevice(bluetoothDevice, connector.keyId, event, msg)
            }
        }
    }

    fun refreshDevice(bluetoothDevice: BluetoothDevice) {
        connectors.values.forEach { connector ->
            if (connector.getBluetoothDevice() == bluetoothDevice) {
                connector.pairWithScanResult(bluetoothDevice, connector.keyId)
            }
        }
    }

    suspend fun startScan(context: Context, targetDevice: ByteArray) {
        getScanner(targetDevice).startScanning(context, targetDevice)
    }

    private suspend fun scan(
        context: Context,
        targetDevice: ByteArray
    ): ScanResult {
        // A null result becomes ApiException 30001, which propagates out of scanAndConnect.
        return getScanner(targetDevice).findScanResult(context, targetDevice)
            ?: throw ApiException(30001, "no scan result")
    }

    suspend fun scanAndConnect(
        context: Context,
        keyId: ByteArray
    ): BleConnectionController {
        // The 15000 ms budget covers both scanning and connecting; on expiry withTimeout throws
        // TimeoutCancellationException.
        return withTimeout(15000L) {
            connect(context, keyId) {
                scan(context, keyId)
            }
        }
    }

    override val lifecycle: LifecycleSource
        get() = compositeLifecycle

    override fun iterator(): Iterator<BleConnectionController> {
        // Because the object is itself a Sequence, callers iterate the current connectors
        // directly.
        return connectors.values.iterator()
    }

    override fun onLogout() {
        Logger2.logError("TORDERENBleConnectorManager", "onLogout")
        disconnectAll()
    }

    suspend fun connect(context: Context, keyId: ByteArray, scanResult: ScanResult): BleConnectionController {
        // Here the caller already holds a scan result, so the timeout covers only the connect
        // step.
        return withTimeout(15000L) {
            connect(context, keyId) {
                scanResult
            }
        }
    }

    fun disconnectAll() {
        synchronized(connectors) {
            connectors.entries.forEach {
                it.value.disconnect()
            }
            // After clearing, the next request for an id creates a fresh connector and registers a
            // fresh observer.
            connectors.clear()
        }
    }

    fun findConnector(device: BluetoothDevice): BleConnectionController? {
        return synchronized(connectors) {
            for (connector in connectors.values) {
                // Matching is by address, and a connector with no connected device never matches.
                if (device.address == connector.connectedDevice?.address) {
                    return connector
                }
            }
            null
        }
    }

    fun findConnectorById(byteId: ByteArray): BleConnectionController? {
        return synchronized(connectors) {
            connectors[bytesToKey(byteId)]
        }
    }
}

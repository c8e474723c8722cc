/*
 * Locates a key's BLE device by checking addresses against the key's IRK instead of using a fixed
 * address. findScanResult first looks through bonded devices and, for the first whose address
 * resolves, hands the wait to OAFBleScanManager. Otherwise scanBluetoothDevice runs an unfiltered
 * scan, and SelfBleScanCallback tests each result's address against the IRK. The callback uses a
 * shared flag so only the first match or failure resumes the coroutine.
 */
package com.oplus.cardigitalkey.torderen.ble

import android.annotation.SuppressLint
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import com.oplus.cardigitalkey.utils.BleUtil
import com.oplus.cardigitalkey.utils.Logger2
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

class SelfBleScanner : BleScanner {

    @SuppressLint("MissingPermission")
    override suspend fun findScanResult(context: Context, keyId: ByteArray): ScanResult? {
        val bluetoothManager = context.getSystemService(BluetoothManager::class.java)!!
        val irk = BleKeyUtils.getIrk(context, keyId)
        val bondedDeviceList = bluetoothManager.adapter.bondedDevices
        // Devices are checked in the set's iteration order; the first match returns from
        // findScanResult, and the scan below is skipped.
        bondedDeviceList.forEach { device ->
            if (BleUtil.verifyResolvableAddress(device, irk)) {
                return OAFBleScanManager.waitForScanResult(context, keyId, device)
            }
        }
        return scanBluetoothDevice(bluetoothManager, irk)
    }

    override suspend fun startScanning(context: Context, keyId: ByteArray) {
        Logger2.error("IBleScanner", "SelfBleScanner registerScanFilter, Not yet implemented ")
    }

    @SuppressLint("MissingPermission")
    private suspend fun scanBluetoothDevice(
        bluetoothManager: BluetoothManager,
        irk: ByteArray
    ) = suspendCancellableCoroutine<ScanResult?> {
        val scanFlow = MutableStateFlow(false)
        val scanCallback = SelfBleScanCallback(irk, scanFlow, it, bluetoothManager)
        // No criteria are set, so every advertisement reaches the callback and matching happens in
        // onScanResult.
        val scanFilter = ScanFilter.Builder().build()
        val settings = ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_BALANCED).build()
        bluetoothManager.adapter.bluetoothLeScanner.startScan(listOf(scanFilter), settings, scanCallback)
        // Stops the scan on cancellation without checking the flag, since this handler never sets
        // it.
        it.invokeOnCancellation {
            bluetoothManager.adapter.bluetoothLeScanner.stopScan(scanCallback)
        }
    }

    /**
     * found starts false and is set true by the first match or failure; compareAndSet keeps later
     * callbacks from resuming the continuation again.
     */
    private class SelfBleScanCallback(
        private val irk: ByteArray,
        private val found: MutableStateFlow<Boolean>,
        private val continuation: CancellableContinuation<ScanResult?>,
        private val bluetoothManager: BluetoothManager,
    ) : ScanCallback() {
        override fun onScanFailed(errorCode: Int) {
            super.onScanFailed(errorCode)
            Logger2.debug("IBleScanner", "onScanFailed: $errorCode")
            if (found.compareAndSet(false, true)) {
                // A failed scan ends the search with null rather than an exception.
                continuation.resume(null)
            }
        }

        override fun onScanResult(callbackType: Int, result: ScanResult) {
            val b = BleUtil.verifyResolvableAddress(result.device, irk)
            Logger2.debug("IBleScanner", "onScanResult: ${result.device} $b")
            // Only results whose address resolves with the IRK count; the scan is stopped after
            // resuming.
            if (b && found.compareAndSet(false, true)) {
                continuation.resume(result)
                bluetoothManager.adapter.bluetoothLeScanner.stopScan(this)
            }
        }
    }
}

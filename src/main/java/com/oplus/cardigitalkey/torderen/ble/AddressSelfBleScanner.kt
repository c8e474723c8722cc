/*
 * Finds the BLE advertisement of the device bound to a key by scanning for its stored MAC address
 * and suspending until a matching packet arrives. The scan callback, the failure path and the
 * cancellation handler share one flag, so only the first of them resumes the coroutine or stops
 * the scan. startScanning only logs an error.
 */
package com.oplus.cardigitalkey.torderen.ble

import android.annotation.SuppressLint
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import com.oplus.cardigitalkey.torderen.task.ApiException
import com.oplus.cardigitalkey.utils.Logger2
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

class AddressSelfBleScanner : BleScanner {
    @SuppressLint("MissingPermission")
    override suspend fun findScanResult(context: Context, keyId: ByteArray): ScanResult? =
        suspendCancellableCoroutine { continuation ->
            val address = BleKeyUtils.getMacAddress(context, keyId) ?: throw ApiException(
                -1,
                "ble address is null"
            )
            val adapter = context.getSystemService(BluetoothManager::class.java)!!.adapter
            // Starts true and is flipped to false by the first result, failure or cancellation;
            // compareAndSet turns the later ones into no-ops, so the continuation is resumed and
            // stopScan called at most once.
            val found = MutableStateFlow(true)
            val callback = object : ScanCallback() {
                override fun onScanResult(callbackType: Int, result: ScanResult) {
                    // The address filter already limits results to one device; this also requires
                    // that its advertised data for the key can be extracted.
                    if (matchesKey(context, keyId, result)
                    ) {
                        if (found.compareAndSet(true, false)) {
                            continuation.resume(result)
                            adapter.bluetoothLeScanner.stopScan(this)
                        }
                    }
                }

                override fun onScanFailed(errorCode: Int) {
                    super.onScanFailed(errorCode)
                    if (found.compareAndSet(true, false)) {
                        // Failure cancels the continuation, so the caller gets a
                        // CancellationException rather than a null result.
                        continuation.cancel()
                        adapter.bluetoothLeScanner.stopScan(this)
                    }
                }
            }
            val scanFilter = ScanFilter.Builder().setDeviceAddress(address).build()
            val settings =
                ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_BALANCED).build()
            adapter.bluetoothLeScanner.startScan(listOf(scanFilter), settings, callback)
            continuation.invokeOnCancellation {
                if (found.compareAndSet(true, false)) {
                    adapter.bluetoothLeScanner.stopScan(callback)
                }
            }
        }

    /**
     * True when getAdvertisedData returns non-null; the data itself is discarded.
     */
    private fun matchesKey(context: Context, keyId: ByteArray, result: ScanResult): Boolean {
        val data = BleKeyUtils.getAdvertisedData(context, keyId, result)
        return data != null
    }

    override suspend fun startScanning(context: Context, keyId: ByteArray) {
        Logger2.error("IBleScanner", "AddressSelfBleScanner registerScanFilter,Not yet implemented")
    }
}

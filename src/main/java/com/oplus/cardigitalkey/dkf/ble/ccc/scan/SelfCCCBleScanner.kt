/*
 * Runs its own BLE scan to find the vehicle for a key id. scan reads the id's IRK and BLE address,
 * then waitScanResult starts an unfiltered balanced-mode scan and suspends. The callback checks
 * each advertisement against the IRK, and the first match ends the wait. A scan failure, an
 * exception from startScan or coroutine cancellation also ends it, and each of these exits calls
 * stopScan with the same callback.
 */
package com.oplus.cardigitalkey.dkf.ble.ccc.scan

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import com.oplus.cardigitalkey.dkf.adpu.tlv.toHexString
import com.oplus.cardigitalkey.dkf.ble.ccc.BleKt
import com.oplus.cardigitalkey.utils.BleUtil
import com.oplus.cardigitalkey.utils.Logger2
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.flow.MutableStateFlow

class SelfCCCBleScanner : CCCBleScanner {

    /**
     * Reads the device's address type by reflection on a non-public BluetoothDevice method. It is
     * used only for logging, and it throws if the method cannot be found or invoked.
     */
    private fun getAddressType(device: BluetoothDevice): Int {
        val method = BluetoothDevice::class.java.getDeclaredMethod("getAddressType")
        method.isAccessible = true
        return method.invoke(device) as Int
    }

    @SuppressLint("MissingPermission")
    private suspend fun waitScanResult(context: Context, irk: ByteArray, address: String): ScanResult =
        suspendCancellableCoroutine { cont ->
            Logger2.debug("CCCBleScanner", "waitScanResult ${irk.toHexString()} $address")
            val bluetoothManager = getBluetoothManager(context)
            // Guards the single resume: callbacks can keep arriving after a match or failure, and
            // resuming the continuation twice would throw.
            val found = MutableStateFlow<Boolean>(false)
            val scanner = bluetoothManager.adapter.bluetoothLeScanner
            val callback = object : ScanCallback() {
                override fun onScanResult(callbackType: Int, result: ScanResult) {
                    val addressType = getAddressType(result.device)
                    val type = result.device.type
                    Logger2.debug("CCCBleScanner", "onScanResult getAddressType $addressType, type = $type ${result.device} ${found.value} ${BleUtil.verifyResolvableAddress(result.device, irk)}")
                    // Only the first result that passes BleUtil.verifyResolvableAddress flips the
                    // flag and resumes, and later matches are ignored.
                    if (BleUtil.verifyResolvableAddress(result.device, irk) && found.compareAndSet(false, true)) {
                        cont.resume(result)
                        scanner.stopScan(this)
                    }
                }

                override fun onScanFailed(errorCode: Int) {
                    super.onScanFailed(errorCode)
                    // Shares the same flag, so a failure after a match, or a second failure, does
                    // not resume again.
                    if (found.compareAndSet(false, true)) {
                        cont.resumeWithException(CCCBleScanException(30031, "onScanFailed $errorCode"))
                        scanner.stopScan(this)
                    }
                }
            }
            cont.invokeOnCancellation {
                scanner.stopScan(callback)
            }
            try {
                // 筛选条件不包括 irk
                val filters = listOf(ScanFilter.Builder().build())
                scanner.startScan(
                    filters,
                    ScanSettings.Builder()
                        .setScanMode(ScanSettings.SCAN_MODE_BALANCED)
                        .build(),
                    callback
                )
            } catch (e: Throwable) {
                cont.resumeWithException(e)
                scanner.stopScan(callback)
            }
        }

    override suspend fun scan(context: Context, id: String): ScanResult {
        val irk = BleKt.getBluetoothDeviceIrk(context, id) ?: throw CCCBleScanException(30025, "$id not exist")
        // waitScanResult only logs the address, so the match depends on the IRK alone.
        val address = BleKt.getBluetoothDeviceBleAddress(context, id) ?: throw CCCBleScanException(30025, "$id not exist")
        return waitScanResult(context, irk, address)
    }
}

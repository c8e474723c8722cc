/*
 * Delegates scanning to OAFCCCBleScanManager through its scanBluetoothDeviceByIrk call.
 */
package com.oplus.cardigitalkey.dkf.ble.ccc.scan

import android.bluetooth.le.ScanResult
import android.content.Context

class OAFScanner : CCCBleScanner {
    override suspend fun scan(context: Context, id: String): ScanResult {
        return OAFCCCBleScanManager.scanBluetoothDeviceByIrk(context, id)
    }
}

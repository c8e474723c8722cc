/*
 * Contract for suspending BLE scans that resolve a key id to one ScanResult.
 */
package com.oplus.cardigitalkey.dkf.ble.ccc.scan

import android.bluetooth.le.ScanResult
import android.content.Context

interface CCCBleScanner {
    suspend fun scan(context: Context, id: String): ScanResult
}

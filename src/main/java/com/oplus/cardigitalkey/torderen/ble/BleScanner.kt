/*
 * Scans for BLE devices by a byte scan key, either returning one result or registering the key.
 */
package com.oplus.cardigitalkey.torderen.ble

import android.bluetooth.le.ScanResult
import android.content.Context

interface BleScanner {
    suspend fun findScanResult(context: Context, scanKey: ByteArray): ScanResult?

    suspend fun startScanning(context: Context, scanKey: ByteArray)
}

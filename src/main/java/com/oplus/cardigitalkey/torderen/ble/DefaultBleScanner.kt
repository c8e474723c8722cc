/*
 * Implements BleScanner by passing both calls straight to OAFBleScanManager. findScanResult scans
 * for the key, and startScanning only registers it.
 */
package com.oplus.cardigitalkey.torderen.ble

import android.bluetooth.le.ScanResult
import android.content.Context

internal class DefaultBleScanner : BleScanner {
    override suspend fun findScanResult(context: Context, scanKey: ByteArray): ScanResult? {
        return OAFBleScanManager.scanBluetoothDevice(context, scanKey)
    }

    override suspend fun startScanning(context: Context, scanKey: ByteArray) {
        OAFBleScanManager.registerScanKey(context, scanKey)
    }

}

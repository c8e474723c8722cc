package com.oplus.cardigitalkey.torderen.ble

import android.bluetooth.BluetoothDevice
import android.bluetooth.le.ScanResult
import android.content.Context

interface BleScanListener {
    /** Drops whoever waits for a bond or a PIN (the link went down). */
    fun cancelWaiters()

    fun isMatchingDevice(device: BluetoothDevice): Boolean
    /**
     * offset and length select the slice of data to use.
     */
    fun onDeviceDataReceived(device: BluetoothDevice, data: ByteArray, offset: Int, length: Int)

    suspend fun handleAdvertisement(context: Context, data: ByteArray, scanResult: ScanResult)
    fun onAdvertisementReceived(device: BluetoothDevice, data: ByteArray, scanResult: ScanResult)
}

/*
 * Callback interface that receives raw byte payloads read from the BLE link.
 */
package com.oplus.cardigitalkey.torderen.ble

interface BleDataListener {
    fun onDataReceived(byteArray: ByteArray)
}

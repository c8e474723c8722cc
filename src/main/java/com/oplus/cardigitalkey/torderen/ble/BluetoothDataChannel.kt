/*
 * A connected device's message channel: send one framed message, or observe incoming messages
 * filtered by type.
 */
package com.oplus.cardigitalkey.torderen.ble

import android.bluetooth.BluetoothDevice
import kotlinx.coroutines.flow.Flow

interface BluetoothDataChannel {
    val device: BluetoothDevice
    suspend fun sendMessage(message: BluetoothDataTransferMessage): Boolean
    fun observeMessages(vararg types: Int): Flow<BluetoothDataTransferMessage>
}

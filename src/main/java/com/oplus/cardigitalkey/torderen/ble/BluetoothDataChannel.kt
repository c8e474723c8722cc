package com.oplus.cardigitalkey.torderen.ble

import android.bluetooth.BluetoothDevice
import kotlinx.coroutines.flow.Flow

interface BluetoothDataChannel {
    fun getDevice(): BluetoothDevice?
    suspend fun sendMessage(message: BluetoothDataTransferMessage?): Boolean
    /**
     * The returned flow and the items it emits may each be null.
     */
    fun observeMessages(vararg types: Int): Flow<BluetoothDataTransferMessage?>?
}

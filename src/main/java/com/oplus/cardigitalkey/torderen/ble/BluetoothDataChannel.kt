package com.oplus.cardigitalkey.torderen.ble

import android.bluetooth.BluetoothDevice
import kotlinx.coroutines.flow.d_2

interface BluetoothDataChannel {
    fun getDevice(): BluetoothDevice?
    suspend fun sendMessage(message: BluetoothDataTransferMessage?): Boolean
    /**
     * The returned flow and the items it emits may each be null.
     */
    fun observeMessages(vararg types: Int): d_2<BluetoothDataTransferMessage?>?
}

package com.oplus.cardigitalkey.torderen.ble

import com.oplus.cardigitalkey.torderen.task.ErrorCodeHolder

/**
 * The car answered a BLE request with an error status (status, in hex, is kept for the log).
 */
class BluetoothInteractiveMessageApiException(
    override val errorCode: Int,
    val status: String,
    message: String
) : Exception(message), ErrorCodeHolder

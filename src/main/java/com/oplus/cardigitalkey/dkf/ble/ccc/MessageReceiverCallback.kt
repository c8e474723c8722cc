package com.oplus.cardigitalkey.dkf.ble.ccc

import message.CarKeyMessageFormat

/**
 * An interface for receiving the outcome of processing a message of a ble connection.
 */
interface MessageReceiverCallback {

    /**
     * Called when a message has been received from a connection.
     *
     * @param carKeyBleConnection The ble connection of the message.
     * @param interceptor The interceptor that processed the message.
     * @param carKeyMessageFormat The message format of the message.
     */
    fun onMessageReceived(
        carKeyBleConnection: CarKeyBleConnection,
        interceptor: MessageInterceptor,
        carKeyMessageFormat: CarKeyMessageFormat
    )

    /**
     * Called when processing a message of a connection has failed.
     *
     * @param carKeyBleConnection The ble connection of the message.
     * @param carKeyMessageFormat The message format of the message.
     * @param errorCode The error code.
     */
    fun onMessageError(carKeyBleConnection: CarKeyBleConnection, carKeyMessageFormat: CarKeyMessageFormat, errorCode: Int)
}

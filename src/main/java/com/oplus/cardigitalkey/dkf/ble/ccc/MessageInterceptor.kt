package com.oplus.cardigitalkey.dkf.ble.ccc

import message.CarKeyMessageFormat

/**
 * An interface that allows plugins to intercept messages of ble connections.
 */
interface MessageInterceptor {

    /**
     * Intercept a message of a connection.
     *
     * @param chain The chain of message interceptors.
     * @param carKeyBleConnection The ble connection of the message.
     * @param carKeyMessageFormat The message format of the message.
     * @param carKeyBleMessageReceiverCallback The callback to be triggered after processing the message.
     */
    fun intercept(
        chain: MessageInterceptorChain,
        carKeyBleConnection: CarKeyBleConnection,
        carKeyMessageFormat: CarKeyMessageFormat,
        carKeyBleMessageReceiverCallback: MessageReceiverCallback
    )
}

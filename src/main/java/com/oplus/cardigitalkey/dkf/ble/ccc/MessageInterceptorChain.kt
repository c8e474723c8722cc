package com.oplus.cardigitalkey.dkf.ble.ccc

import message.CarKeyMessageFormat

/**
 * A chain of message interceptors.
 */
interface MessageInterceptorChain {

    /**
     * Proceeds to the next message interceptor in the chain.
     *
     * @param messageFormat The message format to be forwarded.
     * @param callback The callback to be triggered after processing the message.
     */
    fun proceed(messageFormat: CarKeyMessageFormat, callback: MessageReceiverCallback)
}

/*
 * Runs an incoming message through an ordered chain of interceptors. Any interceptor can stop the
 * message by not calling proceed. If every interceptor passes it on, the callback receives
 * onMessageError with code 1.
 */
package com.oplus.cardigitalkey.dkf.ble.ccc

import com.oplus.cardigitalkey.utils.Logger2
import message.CarKeyMessageFormat

class CarKeyBleMessageReceiver(private val handlers: List<MessageInterceptor>) : MessageInterceptor {

    fun process(
        connection: CarKeyBleConnection, format: CarKeyMessageFormat, handler: MessageReceiverCallback
    ) {
        // A fresh iterator on each call means every message starts at the first handler. This
        // receiver's own intercept only logs and hands off, so with no handlers the error comes at
        // once.
        intercept(CarKeyBleHandlerChainImpl(connection, handlers.iterator()), connection, format, handler)
    }

    // Passes the message to each handler in turn; reports an error once all handlers are exhausted
    private inner class CarKeyBleHandlerChainImpl(
        private val connection: CarKeyBleConnection, private val handlerIterator: Iterator<MessageInterceptor>
    ) : MessageInterceptorChain {
        override fun proceed(format: CarKeyMessageFormat, callback: MessageReceiverCallback) {
            if (!handlerIterator.hasNext()) {
                callback.onMessageError(connection, format, 1)
                return
            }
            // Calling proceed from inside the handler advances this same iterator to the next
            // handler.
            val handler = handlerIterator.next()
            handler.intercept(this, connection, format, callback)
        }
    }

    override fun intercept(
        chain: MessageInterceptorChain, connection: CarKeyBleConnection, format: CarKeyMessageFormat,
        callback: MessageReceiverCallback
    ) {
        Logger2.d("CarKeyBleMessageReceiver", "handle()->chain.chain()")
        chain.proceed(format, callback)
    }

    companion object
}

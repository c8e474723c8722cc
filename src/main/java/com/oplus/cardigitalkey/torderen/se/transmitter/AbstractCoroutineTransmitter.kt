/*
 * Base for transmitters that sit in a coroutine context under TransmitterContext.Key; the
 * companion key matches that base key and casts found elements with as?.
 */
package com.oplus.cardigitalkey.torderen.se.transmitter

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.AbstractCoroutineContextKey

@OptIn(ExperimentalStdlibApi::class)
abstract class AbstractCoroutineTransmitter : AbstractCoroutineContextElement(TransmitterContext.Key), TransmitterContext {

    companion object Key : AbstractCoroutineContextKey<TransmitterContext, AbstractCoroutineTransmitter>(
        TransmitterContext.Key, {it as? AbstractCoroutineTransmitter }
    )
}

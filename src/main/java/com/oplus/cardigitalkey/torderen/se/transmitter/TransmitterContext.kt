/*
 * A transmitter that travels in a coroutine context, looked up by Key.
 */
package com.oplus.cardigitalkey.torderen.se.transmitter

import kotlin.coroutines.CoroutineContext

interface TransmitterContext : CoroutineContext.Element, Transmitter {
    companion object Key : CoroutineContext.Key<TransmitterContext>
}

/*
 * Runs SE command blocks on the transmitter's coroutine context and logs how long each one took,
 * labelled with the caller's CoroutineName or with "CommandExecutor". Closing happens once:
 * compareAndSet on a MutableStateFlow flag lets only the first close call reach the transmitter,
 * and isOpen reports that flag.
 */
package com.oplus.cardigitalkey.torderen.se

import com.oplus.cardigitalkey.torderen.se.transmitter.TransmitterContext
import com.oplus.cardigitalkey.utils.Logger2
import kotlin.coroutines.coroutineContext
import kotlin.time.TimeSource
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.withContext

internal class CommandExecutor(
    private val transmitter: TransmitterContext,
) : CommandExecutor2 {
    private val closed = MutableStateFlow(false)

    override fun isOpen(): Boolean {
        return !closed.value
    }

    override suspend fun <R> execute(block: suspend CoroutineScope.() -> R): R {
        val coroutineName = coroutineContext[CoroutineName]
        var mark = TimeSource.Monotonic.markNow()

        try {
            return withContext(transmitter, block)
        } finally {
            val duration = mark.elapsedNow()
            val name = coroutineName?.name
            Logger2.debug("SE", (name ?: "CommandExecutor").plus(" duration: ").plus(duration))
        }
    }

    override fun close() {
        if (closed.compareAndSet(false, true)) {
            transmitter.close()
        }

        // This log is written on every call, including repeated calls that closed nothing.
        Logger2.debug("SE", "close")
    }

}

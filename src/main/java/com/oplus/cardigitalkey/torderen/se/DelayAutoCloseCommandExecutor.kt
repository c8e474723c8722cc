/*
 * Wraps a CommandExecutor2 so that a coroutine on the work scope closes it after a given number of
 * milliseconds. execute and isOpen pass straight through, and an earlier close call closes the
 * wrapped executor and cancels the pending timer.
 */
package com.oplus.cardigitalkey.torderen.se

import com.oplus.cardigitalkey.torderen.core.getWorkScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class DelayAutoCloseCommandExecutor(
    private val executor: CommandExecutor2,
    private val millis: Long,
) : CommandExecutor2 {
    // Closes the wrapped executor once the delay has elapsed
    private var delayJob: Job? =
        getWorkScope().launch {
            delay(millis)
            close()
        }

    override fun isOpen(): Boolean = executor.isOpen()

    override suspend fun <R> execute(block: suspend CoroutineScope.() -> R): R = executor.execute(block)

    override fun close() {
        // The wrapped executor is closed before the timer is cancelled, so the timer's own close
        // call still reaches the executor.
        executor.close()
        delayJob?.cancel()
    }
}

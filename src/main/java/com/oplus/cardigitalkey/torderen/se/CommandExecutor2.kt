/*
 * Closable contract that runs a suspending block in a coroutine scope and reports whether it is
 * open.
 */
package com.oplus.cardigitalkey.torderen.se

import kotlinx.coroutines.CoroutineScope

interface CommandExecutor2 : AutoCloseable {
    suspend fun <R : Any?> execute(block: suspend CoroutineScope.() -> R): R
    fun isOpen(): Boolean
}

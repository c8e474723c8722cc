/*
 * Declares the CommandExecutor2 members: a suspending execute that takes a block with a
 * CoroutineScope receiver and returns its type R, isOpen, close and an internal EncryptInfo
 * respondent.
 */
package com.oplus.cardigitalkey.torderen.se

import com.oplus.cardigitalkey.torderen.se.respondent.EncryptInfo
import kotlinx.coroutines.CoroutineScope

internal class CommandExecutorImpl() : CommandExecutor2 {
    internal val respondent: EncryptInfo
        get() {
            TODO()
        }

    override suspend fun <R> execute(block: suspend CoroutineScope.() -> R): R {
        TODO()
    }

    override fun isOpen(): Boolean {
        TODO()
    }

    override fun close() {
        TODO()
    }
}

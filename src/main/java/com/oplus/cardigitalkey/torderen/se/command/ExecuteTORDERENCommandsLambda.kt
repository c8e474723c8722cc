/*
 * Wraps a suspend block as a function object that runs it through executeCommands with the SE key
 * bytes and keyId.
 */
package com.oplus.cardigitalkey.torderen.se.command

import com.oplus.cardigitalkey.torderen.se.SEServiceManager
import kotlinx.coroutines.CoroutineScope

class ExecuteTORDERENCommandsLambda(
    private val keyId: ByteArray,
    private val secureChannel: Boolean,
    private val block: suspend CoroutineScope.() -> Any,
) : suspend (CoroutineScope) -> Any {
    override suspend fun invoke(p1: CoroutineScope): Any {
        // The scope argument is unused; the third and fourth arguments are fixed at true and null.
        return executeCommands(SEServiceManager.getKeyBytes(), keyId, true, null,
            ExecuteTORDERENCommandsInnerLambda(secureChannel, block)
        )
    }

}

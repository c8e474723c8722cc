/*
 * Runs the block directly in the caller's scope, or, when secureChannel is true, inside a secure
 * channel opened with SEServiceManager's SCP03 session keys at security level 17.
 */
package com.oplus.cardigitalkey.torderen.se.command

import com.oplus.cardigitalkey.torderen.se.SEServiceManager
import kotlinx.coroutines.CoroutineScope

class ExecuteTORDERENCommandsInnerLambda(
    private val secureChannel: Boolean,
    private val block: suspend CoroutineScope.() -> Any,
) : suspend (CoroutineScope) -> Any {
    override suspend fun invoke(p1: CoroutineScope): Any {
        if (secureChannel.not()) return block.invoke(p1)
        val sessionKeys = SEServiceManager.getScp03Key()
        return withSecureChannel(sessionKeys, 17, block)
    }
}

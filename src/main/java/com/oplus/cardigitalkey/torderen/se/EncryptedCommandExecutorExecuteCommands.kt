/*
 * Runs a suspending command block against this executor's respondent and returns the block's
 * result.
 */
package com.oplus.cardigitalkey.torderen.se

import com.oplus.cardigitalkey.torderen.se.command.withRespondent
import kotlinx.coroutines.CoroutineScope

internal suspend fun <R> CommandExecutorImpl.executeCommands(
    block: suspend CoroutineScope.() -> R
): R {
    return withRespondent(respondent, block)
}

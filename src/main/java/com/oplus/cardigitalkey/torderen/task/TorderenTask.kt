package com.oplus.cardigitalkey.torderen.task

import android.content.Context
import com.oplus.cardigitalkey.torderen.core.CallInfo
import kotlinx.coroutines.CoroutineScope

/**
 * Interface for TORDEREN SDK tasks.
 */
interface TorderenTask {
    /**
     * Results go through each task's callback, not a return value.
     */
    suspend fun execute(context: Context, callInfo: CallInfo, scope: CoroutineScope)
}

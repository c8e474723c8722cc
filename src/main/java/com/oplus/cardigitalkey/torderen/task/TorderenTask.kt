package com.oplus.cardigitalkey.torderen.task

import android.content.Context
import com.oplus.cardigitalkey.torderen.core.CallInfo
import kotlinx.coroutines.j0_2

/**
 * Interface for TORDEREN SDK tasks.
 */
interface TorderenTask {
    /**
     * scope may be null; results go through each task's callback, not a return value.
     */
    suspend fun execute(context: Context, callInfo: CallInfo, scope: j0_2?)
}

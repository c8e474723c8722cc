/*
 * Runs a task's hooks inside a launched coroutine and makes execute wait for the task to signal
 * that it is done. The launched job calls prepare and shouldRun, then doExecute and cleanup.
 * execute joins that job, then suspends on a one-permit semaphore until release frees the permit,
 * and only then calls afterExecute. The permit is freed here when shouldRun returns false or any
 * hook throws; otherwise the subclass must call release.
 */
package com.oplus.cardigitalkey.torderen.task

import android.content.Context
import com.oplus.cardigitalkey.torderen.core.CallInfo
import com.oplus.cardigitalkey.utils.Logger2
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore

abstract class AbstractTORDERENTask() : TorderenTask {

    // Starts with its only permit taken; execute() waits until the task calls release()
    private val semaphore = Semaphore(permits = 1, acquiredPermits = 1)

    override suspend fun execute(context: Context, callerInfo: CallInfo, scope: CoroutineScope) {
        val job = scope.launch {
            runCatching {
                prepare(context, callerInfo)

                if (shouldRun(context, callerInfo)) {
                    doExecute(context, callerInfo)

                    cleanup(context, callerInfo)
                } else {
                    // Skipping doExecute still frees the permit, so execute goes on to
                    // afterExecute.
                    release()
                }
            }.onFailure {
                Logger2.error(TAG, "execute fail", it)
                // A throw from prepare, shouldRun, doExecute or cleanup frees the permit, if not
                // already freed, so execute can finish.
                if (semaphore.availablePermits == 0) {
                    release()
                }
            }
        }
        job.join()
        // Suspends until release has freed the permit; if a successful run never calls release,
        // execute never returns.
        acquire()
        afterExecute(context, callerInfo)
    }

    protected abstract suspend fun doExecute(context: Context, callerInfo: CallInfo)

    private suspend fun acquire() {
        semaphore.acquire()
    }

    protected fun release() {
        // With one permit, a second release before acquire takes it throws IllegalStateException.
        semaphore.release()
    }

    protected open suspend fun prepare(context: Context, callerInfo: CallInfo) {
        // no-op
    }

    protected open suspend fun shouldRun(context: Context, callerInfo: CallInfo): Boolean {
        return true
    }

    protected open suspend fun afterExecute(context: Context, callerInfo: CallInfo) {
        // no-op
    }

    protected open suspend fun cleanup(context: Context, callerInfo: CallInfo) {
        // no-op
    }

    companion object {
        private const val TAG = "AbstractTORDERENTask"
    }
}

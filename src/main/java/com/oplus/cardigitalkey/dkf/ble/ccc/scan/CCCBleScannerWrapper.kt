/*
 * Wraps another CCCBleScanner so concurrent scan calls share one scan job. Each caller registers
 * its continuation, then joins the job held in jobFlow or installs a new lazy one by
 * compare-and-set. When the inner scan ends, all waiters get the same result and the shared state
 * resets; cancelled callers remove themselves.
 */
package com.oplus.cardigitalkey.dkf.ble.ccc.scan

import android.bluetooth.le.ScanResult
import android.content.Context
import com.oplus.cardigitalkey.utils.Logger2
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Shares one running scan among all concurrent callers and cancels it
 * once the last waiting caller is cancelled.
 */
internal class CCCBleScannerWrapper(
    private val scope: CoroutineScope, private val scanner: CCCBleScanner
) : CCCBleScanner {

    /**
     * Running scan job; null, completed or cancelled means the next caller must start a new one.
     */
    private val jobFlow = MutableStateFlow<Job?>(null)
    /**
     * Callers waiting on the current job, guarded by the list's own monitor, which both the job
     * and the cancellation handlers lock.
     */
    private val continuations = ArrayList<CancellableContinuation<ScanResult>>()

    override suspend fun scan(context: Context, digitalKeyId: String): ScanResult {
        return suspendCancellableCoroutine { continuation ->
            synchronized(continuations) {
                continuations.add(continuation)
            }
            while (true) {
                val prev = jobFlow.value
                val job = if (prev == null || prev.isCompleted || prev.isCancelled) {
                    // Created lazy so that a job which loses the compare-and-set below never runs.
                    scope.launch(start = CoroutineStart.LAZY) {
                        val result = runCatching {
                            scanner.scan(context, digitalKeyId)
                        }
                        synchronized(continuations) {
                            for (c in continuations) {
                                // If the inner scan throws, every waiter is resumed with that same
                                // failure.
                                c.resumeWith(result)
                            }
                            continuations.clear()
                            jobFlow.value = null
                        }
                    }
                } else {
                    prev
                }

                // Only one racing caller can install a new job; the others loop and re-read
                // jobFlow.
                if (jobFlow.compareAndSet(prev, job)) {
                    job.start()
                    continuation.invokeOnCancellation {
                        synchronized(continuations) {
                            continuations.remove(continuation)
                            Logger2.debug(
                                "CCCBleScanner",
                                "remove continuations ${continuations.size}"
                            )
                            // The shared scan is cancelled only when no caller is left waiting.
                            if (continuations.isEmpty()) {
                                jobFlow.value?.cancel()
                            }
                        }
                    }
                    break
                }
                if (job !== prev) {
                    // Throws away the unstarted job that this caller built but could not install.
                    job.cancel()
                }
            }
        }
    }


}

package com.oplus.cardigitalkey.torderen.ble

import android.bluetooth.le.ScanResult
import android.content.Context
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * A wrapper of [BleScanner] that makes sure only one scanning is running at a time. Callers can
 * call [BleScanner.findScanResult] multiple times; each call is suspended and resumed with the
 * result of the single shared scan started by the first pending call.
 */
internal class BleScannerWrapper(
  private val scope: CoroutineScope,
  private val scanner: BleScanner,
) : BleScanner {

  private val jobState = MutableStateFlow<Job?>(null)
  /**
   * Guarded by its own monitor, since the scan job and cancellation handlers also touch it.
   */
  private val continuations = mutableListOf<CancellableContinuation<ScanResult?>>()

  override suspend fun findScanResult(context: Context, keyId: ByteArray): ScanResult? =
      suspendCancellableCoroutine { cont ->
        synchronized(continuations) { continuations.add(cont) }

        while (true) {
          // Load the current job.
          val currentJob = jobState.value
          // Only a call that finds no job launches a scan, so later callers share its result even
          // with a different keyId.
          val job =
              currentJob
                  ?: scope.launch {
                    // Failures are caught so every waiter resumes with the same exception instead
                    // of it escaping into the scope.
                    val result = runCatching { scanner.findScanResult(context, keyId) }
                    // The job is cleared under the same monitor, so a caller that adds itself
                    // after the waiters are resumed launches a new scan instead of joining this one.
                    synchronized(continuations) {
                      jobState.value = null
                      continuations.forEach { it.resumeWith(result) }
                      continuations.clear()
                    }
                  }

          // Update the job state.
          if (jobState.compareAndSet(expect = currentJob, update = job)) {
            // Drop the continuation from the list when it is cancelled.
            cont.invokeOnCancellation {
              synchronized(continuations) {
                continuations.remove(cont)
                // If there is no pending continuation, stop the job.
                if (continuations.isEmpty()) {
                  // When the last waiter cancels, the shared scan is stopped because no one needs
                  // its result.
                  jobState.value?.cancel()
                  jobState.value = null
                }
              }
            }

            break
          }
        }
      }

  /**
   * Not shared: each call starts its own scan.
   */
  override suspend fun startScanning(context: Context, keyId: ByteArray) {
    return scanner.startScanning(context, keyId)
  }
}

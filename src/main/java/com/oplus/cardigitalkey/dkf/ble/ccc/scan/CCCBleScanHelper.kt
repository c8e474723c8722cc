/*
 * Hands out one scanner per digital key id and limits each scan call to fifteen seconds. Each
 * scanner is built by wrapping a CompositeCCCBleScanner with wrapWithScope(scope). Scanners are
 * created on first use and kept in the map, so repeated or concurrent calls for the same id reach
 * the same instance.
 */
package com.oplus.cardigitalkey.dkf.ble.ccc.scan

import android.bluetooth.le.ScanResult
import android.content.Context
import com.oplus.cardigitalkey.utils.Logger2
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withTimeout

class CCCBleScanHelper(private val scope: CoroutineScope) : CCCBleScanner {


    // One shared scanner per digital key id
    private val scanners = hashMapOf<String, CCCBleScanner>()

    private fun createScanner(): CCCBleScanner {
        return CompositeCCCBleScanner().wrapWithScope(scope)
    }


    override suspend fun scan(context: Context, digitalKeyId: String): ScanResult {
        // After 15000 ms, withTimeout cancels the inner scan and throws
        // TimeoutCancellationException to the caller.
        return withTimeout(15000) {
            Logger2.debug(TAG, "scan $digitalKeyId")
            // The lock guards the plain HashMap so that two concurrent callers for one id cannot
            // create two scanners.
            val scanner = synchronized(scanners) {
                scanners.getOrPut(digitalKeyId) {
                    createScanner()
                }
            }
            scanner.scan(context, digitalKeyId)
        }
    }


    companion object {
        const val TAG = "CCCBleScanManager"
    }
}

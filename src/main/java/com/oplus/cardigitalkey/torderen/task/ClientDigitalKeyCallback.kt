/*
 * Forwards results and errors from a ResultCallback to a remote IDigitalKeyCallback, launching
 * each delivery in the given coroutine scope so the reporting thread is not blocked. A delivery is
 * skipped when the remote binder is dead, unless forceDelivery is set. Any exception thrown while
 * delivering is logged and swallowed.
 */
package com.oplus.cardigitalkey.torderen.task

import android.os.IBinder
import androidx.core.os.bundleOf
import com.oplus.cardigitalkey.utils.Logger2
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.torderen.android.digitalkey.IDigitalKeyCallback
import org.torderen.android.digitalkey.ResultCallback

class ClientDigitalKeyCallback<T>(
    private val digitalKeyCallback: IDigitalKeyCallback,
    private val coroutineScope: CoroutineScope,
    private val forceDelivery: Boolean
) : ResultCallback<T> {
    /**
     * Fetched once, on first use, and reused for every liveness check.
     */
    private val binder: IBinder by lazy { digitalKeyCallback.asBinder() }

    override fun onError(errorCode: Int, errorMsg: String, additionalInfo: String) {
        coroutineScope.launch {
            kotlin.runCatching {
                if (binder.isBinderAlive || forceDelivery) {
                    // Errors arrive as a bundle with the keys code, error_message and
                    // additionalInfo, while successes go through sendSuccess.
                    digitalKeyCallback.onResult(bundleOf(
                        "code" to errorCode,
                        "error_message" to errorMsg,
                        "additionalInfo" to additionalInfo
                    ))
                }
            }.fold({

            }, {
                Logger2.instance.error(TAG, "onError onFailure", it)
            })
        }
    }

    override fun onResult(result: T) {
        coroutineScope.launch {
            kotlin.runCatching {
                if (binder.isBinderAlive || forceDelivery){
                    digitalKeyCallback.sendSuccess(result)
                }
            }.fold({

            }, {
                Logger2.instance.error(TAG, "onResult onFailure", it)
            })
        }
    }

    private companion object {
        const val TAG = "DigitalKeyCallbacks"
    }
}

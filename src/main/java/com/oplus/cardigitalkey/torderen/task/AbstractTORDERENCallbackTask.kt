/*
 * Wraps a subclass's doExecute with timing, logging and error routing, then reports the outcome to
 * the ResultCallback given at construction. Failures of type ErrorInfo go to onError. Successes
 * and all other failures go to deliverResult as a Result. The companion's checkStatus lets
 * subclasses reject a record before doing work.
 */
package com.oplus.cardigitalkey.torderen.task

import android.content.Context
import com.oplus.cardigitalkey.dkf.storage2.TorderenDkDatabean
import com.oplus.cardigitalkey.torderen.core.CallInfo
import com.oplus.cardigitalkey.utils.Logger2
import kotlinx.coroutines.CoroutineScope
import org.torderen.android.digitalkey.ResultCallback
import kotlin.time.TimeSource

abstract class AbstractTORDERENCallbackTask<R>(private val callback: ResultCallback<R>) : TorderenTask {

    override suspend fun execute(context: Context, callerInfo: CallInfo, scope: CoroutineScope) {
        // A monotonic mark keeps the logged duration unaffected by wall-clock changes. It is read
        // in finally, so the time is logged even if the callback throws.
        val mark = TimeSource.Monotonic.markNow()

        try {
            Logger2.debug(TAG, "${callerInfo.method} => running ${callerInfo.callId}")
            runCatching {
                doExecute(context, scope, callerInfo)
            }.onSuccess {
                Logger2.debug(TAG, "${callerInfo.method} => onSuccess $it")
            }.onFailure {
                Logger2.error(TAG, "${callerInfo.method} => onFailure", it)
            }.let { result ->
                val e = result.exceptionOrNull()
                // ErrorInfo is split into its code and messages for onError, with an empty string
                // when it has no message; for example, a success or any other exception is passed
                // whole to deliverResult.
                if (e is ErrorInfo) {
                    callback.onError(e.errorCode, e.errorMessage, e.message ?: "")
                } else {
                    callback.deliverResult(result)
                }
            }
        } finally {
            val duration = mark.elapsedNow()
            Logger2.debug(TAG, "${callerInfo.method} ${callerInfo.callId} time $duration")
        }
    }

    protected abstract suspend fun doExecute(
        context: Context,
        scope: CoroutineScope,
        callerInfo: CallInfo
    ): R

    companion object {

        private const val TAG = "AbstractTORDERENCallbackTask"

        /**
         * Throws ApiException with code 20101 when the record's status is 4 and does nothing for
         * any other status, so subclasses can call it as a guard inside doExecute.
         */
        fun TorderenDkDatabean.checkStatus() {
            when (status) {
                4 -> throw ApiException(20101, "status is $status")
                else -> {}
            }
        }
    }
}

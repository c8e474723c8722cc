/*
 * Adapts OkHttp's asynchronous callback to a suspended coroutine. Transport errors resume it with
 * ApiException 20012 wrapping the IOException, and responses resume it normally.
 */
package com.oplus.cardigitalkey.dkf.task.net.torderen

import com.oplus.cardigitalkey.torderen.task.ApiException
import java.io.IOException
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

private class PutMidCertCallback(private val continuation: CancellableContinuation<Response>):
    Callback {
    override fun onFailure(call: Call, e: IOException) {
        continuation.resumeWithException(
            ApiException(
                20012,
                "request failure", e
            )
        )
    }

    override fun onResponse(call: Call, response: Response) {
        // If the continuation was already cancelled, the handler closes the response so it is not
        // leaked.
        continuation.resume(response) { response.close() }
    }
}

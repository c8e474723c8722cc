/*
 * Adapts an OkHttp callback to a suspended coroutine, resuming it with the response or an
 * ApiException.
 */
package com.oplus.cardigitalkey.dkf.task.net.torderen

import com.oplus.cardigitalkey.torderen.task.ApiException
import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class ManageKeyCallback(private val continuation: CancellableContinuation<Response>) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        // The IOException is kept as the cause.
        continuation.resumeWithException(ApiException(20012, "request failure", e))
    }

    override fun onResponse(call: Call, response: Response) {
        // If the coroutine was already cancelled, the lambda closes the unused response.
        continuation.resume(response) { response.close() }
    }
}

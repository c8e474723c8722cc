/*
 * Adapts an OkHttp Callback to a cancellable coroutine continuation. A transport failure resumes
 * it with ApiException 20012 wrapping the IOException, and a response resumes it with the
 * Response.
 */
package com.oplus.cardigitalkey.dkf.task.net.torderen

import com.oplus.cardigitalkey.torderen.task.ApiException
import kotlinx.coroutines.CancellableContinuation
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

class TrackKeyCallback(private val continuation: CancellableContinuation<Response>) : Callback {
    override fun onFailure(call: okhttp3.Call, e: IOException) {
        continuation.resumeWithException(
            ApiException(20012, "request failure", e)
        )
    }

    override fun onResponse(call: okhttp3.Call, response: okhttp3.Response) {
        // Closes the response if the continuation was cancelled first.
        continuation.resume(response) { response.close() }
    }
}

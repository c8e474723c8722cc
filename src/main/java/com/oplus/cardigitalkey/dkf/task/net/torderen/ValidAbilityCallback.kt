/*
 * Bridges an OkHttp Callback to a cancellable continuation, so a transport IOException resumes it
 * with an ApiException and a response resumes it normally.
 */
package com.oplus.cardigitalkey.dkf.task.net.torderen

import com.oplus.cardigitalkey.torderen.task.ApiException
import kotlinx.coroutines.CancellableContinuation
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

private class ValidAbilityCallback(
    private val continuation: CancellableContinuation<Response>,
) : Callback {

    override fun onFailure(call: Call, e: IOException) {
        continuation.resumeWithException(
            ApiException(20012, "request failure", e)
        )
    }

    override fun onResponse(call: Call, response: Response) {
        // The response is closed if the continuation was already cancelled and cannot take it.
        continuation.resume(response) { response.close() }
    }
}

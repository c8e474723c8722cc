/*
 * Bridges an OkHttp asynchronous callback to a suspended coroutine, turning a transport failure
 * into ApiException 20012 that wraps the IOException.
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

private class TorderenCloudRepositroyImplGetSarCallback(private val cont: CancellableContinuation<Response>): Callback {
    override fun onFailure(call: Call, e: IOException) {
        cont.resumeWithException(ApiException(20012, "request failure", e))
    }

    override fun onResponse(call: Call, response: Response) {
        // If the coroutine was already cancelled when this arrives, the handler closes the
        // response so its body is not left open.
        cont.resume(response) { response.close() }
    }

}

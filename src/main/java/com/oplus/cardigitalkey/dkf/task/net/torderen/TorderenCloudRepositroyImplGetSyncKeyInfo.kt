/*
 * Posts a map as JSON to a path under the wallet base URL and returns the reply decoded as a
 * ResponseResult of GetSyncKeyInfoResponse. Two gates come first: an accepted user statement and
 * an available network. Only then is an OkHttp call built and awaited through a cancellable
 * coroutine, with the request, the elapsed time and the raw reply logged. Any failure is thrown as
 * an ApiException with a numeric code.
 */
package com.oplus.cardigitalkey.dkf.task.net.torderen

import android.content.Context
import com.google.gson.reflect.TypeToken
import com.oplus.cardigitalkey.dkf.activity.StatementHelper
import com.oplus.cardigitalkey.dkf.task.net.torderen.response.GetSyncKeyInfoResponse
import com.oplus.cardigitalkey.torderen.data.ResponseResult
import com.oplus.cardigitalkey.torderen.network.gson
import com.oplus.cardigitalkey.torderen.network.client
import com.oplus.cardigitalkey.torderen.network.jsonMediaType
import com.oplus.cardigitalkey.torderen.network.getWalletUrl
import com.oplus.cardigitalkey.torderen.network.isNetworkAvailable
import com.oplus.cardigitalkey.torderen.task.ApiException
import com.oplus.cardigitalkey.utils.Logger2
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.time.TimeSource

private suspend fun TorderenCloudRepositroyImpl.getSyncKeyInfo(
    context: Context, path: String, body: Map<*, *>,
): ResponseResult<GetSyncKeyInfoResponse> {
    // Any NullPointerException along the way is reported as a missing response body
    try {
        // This gate is checked before connectivity, so a user who has not accepted the statement
        // gets code 20022 even while offline, and nothing is sent.
        if (!StatementHelper.isAgreeUserStatement(context)) {
            throw ApiException(
                20022,
                "user not agree user statement"
            )
        }
        if (!context.isNetworkAvailable()) {
            throw ApiException(
                20012,
                "net Work disconnected"
            )
        }

        val walletUrl = getWalletUrl()
        // Joins base and path with exactly one slash from the path side: base W with "x" or "/x"
        // yields "W/x".
        val url = if (path.startsWith("/")) walletUrl + path else "$walletUrl/$path"
        val jsonBody = gson.toJson(body)
        val request: Request = Request.Builder()
            .url(url)
            .post(jsonBody.toRequestBody(jsonMediaType))
            .build()
        val call = client.newCall(request)
        val startTime = TimeSource.Monotonic.markNow()
        Logger2.debugLong("Network", "url = $url, jsonBody = $jsonBody")
        // The coroutine suspends until OkHttp calls back, and cancelling it cancels the in-flight
        // call.
        val response = suspendCancellableCoroutine { cont: CancellableContinuation<Response> ->
            cont.invokeOnCancellation { call.cancel() }
            call.enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    cont.resumeWithException(
                        ApiException(20012, "request failure", e)
                    )
                }

                override fun onResponse(call: Call, response: Response) {
                    // Closes the response if cancellation wins the race with delivery, so the body
                    // is not left open.
                    cont.resume(response) { response.close() }
                }
            })
        }
        // Covers only the time until the response headers arrive, because the body has not been
        // read yet.
        val duration = startTime.elapsedNow()
        // Reading with string() consumes and closes the body, and a missing body becomes code
        // 20012.
        val responseJson = response.body?.string()
            ?: throw ApiException(20012, "response body is null")
        Logger2.debugLong("Network", "url = $url, duration = $duration, responseJson: $responseJson")
        // The TypeToken subclass preserves the nested generic type, so the data field is parsed as
        // GetSyncKeyInfoResponse.
        return gson.fromJson(responseJson, object : TypeToken<ResponseResult<GetSyncKeyInfoResponse>>() {})
    } catch (e: NullPointerException) {
        throw ApiException(20012, "response body is null")
    }
}

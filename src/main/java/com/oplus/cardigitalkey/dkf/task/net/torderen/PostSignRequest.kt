/*
 * Posts a JSON-encoded map to a path on the wallet server and decodes the reply as a
 * ResponseResult of CsrResponse. It first checks that the user statement is accepted and that the
 * network is up. It then joins the URL and enqueues an OkHttp call, suspending until that call's
 * callback resumes the coroutine. Cancelling the coroutine cancels the call.
 */
package com.oplus.cardigitalkey.dkf.task.net.torderen

import android.content.Context
import com.oplus.cardigitalkey.dkf.activity.StatementHelper
import com.oplus.cardigitalkey.dkf.task.net.torderen.response.CsrResponse
import com.oplus.cardigitalkey.torderen.data.ResponseResult
import com.oplus.cardigitalkey.torderen.network.gson
import com.oplus.cardigitalkey.torderen.network.client
import com.oplus.cardigitalkey.torderen.network.jsonMediaType
import com.oplus.cardigitalkey.torderen.network.getWalletUrl
import com.oplus.cardigitalkey.torderen.network.isNetworkAvailable
import com.oplus.cardigitalkey.torderen.task.ApiException
import com.oplus.cardigitalkey.utils.Logger2
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.time.TimeSource

suspend fun postSignRequest(
    context: Context,
    path: String,
    body: Map<*, *>
): ResponseResult<CsrResponse> =
    try {
        // This check runs before the network check, so a user who has not accepted the statement
        // gets code 20022 even when offline.
        if (!StatementHelper.isAgreeUserStatement(context)) {
            throw ApiException(20022, "user not agree user statement")
        }
        if (!context.isNetworkAvailable()) {
            throw ApiException(20012, "net Work disconnected")
        }
        var url = getWalletUrl()
        // Puts exactly one slash between the base and the path: both "/a" and "a" give base +
        // "/a".
        url = if (path.startsWith("/")) {
            "$url$path"
        } else {
            "$url/$path"
        }
        val jsonBody = gson.toJson(body)
        val request = Request.Builder()
            .url(url)
            .post(jsonBody.toRequestBody(jsonMediaType))
            .build()
        val call = client.newCall(request)
        // The mark is taken before logging and enqueueing, so the logged duration includes
        // dispatcher queue time as well as the round trip.
        val startMark = TimeSource.Monotonic.markNow()
        Logger2.debugLong("Network", "url = $url, jsonBody = $jsonBody")
        val response = suspendCancellableCoroutine<okhttp3.Response> { continuation ->
            continuation.invokeOnCancellation {
                call.cancel()
            }
            call.enqueue(object : okhttp3.Callback {
                override fun onFailure(call: okhttp3.Call, e: IOException) {
                    continuation.resumeWithException(
                        ApiException(20012, "request failure", e)
                    )
                }

                override fun onResponse(call: okhttp3.Call, response: okhttp3.Response) {
                    // The close lambda runs only if the coroutine was already cancelled, which
                    // releases a response that nobody will read. Any HTTP status ends up here, and
                    // its body is parsed the same way.
                    continuation.resume(response) { response.close() }
                }
            })
        }
        val duration = startMark.elapsedNow()
        val responseJson = response.body?.string()
            ?: throw ApiException(20012, "response body is null")
        Logger2.debugLong("Network", "url = $url, duration = $duration, responseJson: $responseJson")
        // The anonymous TypeToken subclass keeps the generic argument that erasure would otherwise
        // drop, so gson builds CsrResponse values inside the result.
        gson.fromJson<ResponseResult<CsrResponse>>(
            responseJson,
            object : TypeToken<ResponseResult<CsrResponse>>() {}
        )
    } catch (e: NullPointerException) {
        // A NullPointerException from anywhere in the block becomes ApiException 20012.
        // ApiExceptions thrown above, including the 20022 one, pass through unchanged.
        throw ApiException(20012, "response body is null")
    }

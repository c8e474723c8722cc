/*
 * Posts a map as JSON to a path under the wallet base URL and parses the reply as a ResponseResult
 * carrying PutMidCertResponse. It first checks user statement consent and network availability. It
 * then builds an OkHttp POST and suspends on the asynchronous call until its callback fires.
 * Finally it logs the request and the timed response. Every failure it raises itself is an
 * ApiException, and Gson parse errors are also converted to ApiException here.
 */
package com.oplus.cardigitalkey.dkf.task.net.torderen

import android.content.Context
import com.google.gson.JsonParseException
import com.google.gson.reflect.TypeToken
import com.oplus.cardigitalkey.dkf.activity.StatementHelper
import com.oplus.cardigitalkey.dkf.task.net.torderen.response.PutMidCertResponse
import com.oplus.cardigitalkey.torderen.data.ResponseResult
import com.oplus.cardigitalkey.torderen.network.gson
import com.oplus.cardigitalkey.torderen.network.client
import com.oplus.cardigitalkey.torderen.network.jsonMediaType
import com.oplus.cardigitalkey.torderen.network.getWalletUrl
import com.oplus.cardigitalkey.torderen.network.isNetworkAvailable
import com.oplus.cardigitalkey.torderen.task.ApiException
import com.oplus.cardigitalkey.utils.Logger2
import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.time.TimeSource
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

suspend fun postPutMidCert(
    context: Context,
    path: String,
    body: Map<String, Any?>
): ResponseResult<PutMidCertResponse> = try {
    // Runs before any request is built, so nothing is sent without consent; this ApiException is
    // not matched by the catch clauses below and reaches the caller unchanged.
    if (!StatementHelper.isAgreeUserStatement(context)) {
        throw ApiException(20022, "user not agree user statement")
    }
    if (!context.isNetworkAvailable()) {
        throw ApiException(20012, "net Work disconnected")
    }
    val baseUrl = getWalletUrl()
    // A leading slash is optional: "v1/cert" and "/v1/cert" both become baseUrl + "/v1/cert".
    val url = if (path.startsWith("/")) "$baseUrl$path" else "$baseUrl/$path"
    val jsonBody = gson.toJson(body)
    val request = Request.Builder()
        .url(url)
        .post(jsonBody.toRequestBody(jsonMediaType))
        .build()
    val call = client.newCall(request)
    val timeMark = TimeSource.Monotonic.markNow()
    Logger2.debugLong("Network", "url = $url, jsonBody = $jsonBody")

    // Bridges the OkHttp callback into the coroutine; cancelling the coroutine cancels the call,
    // so the request is abandoned rather than left running.
    val response = suspendCancellableCoroutine<Response> { continuation ->
        continuation.invokeOnCancellation { call.cancel() }
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                continuation.resumeWithException(ApiException(20012, "request failure", e))
            }

            override fun onResponse(call: Call, response: Response) {
                // If the coroutine is already cancelled when the response arrives, the handler
                // closes the response so its connection is released.
                continuation.resume(response) { _: Throwable -> response.close() }
            }
        })
    }

    val responseJson = response.body?.string() ?: throw ApiException(20012, "response body is null")
    Logger2.debugLong("Network", "url = $url, duration = ${timeMark.elapsedNow()}, responseJson: $responseJson")
    gson.fromJson(responseJson, object : TypeToken<ResponseResult<PutMidCertResponse>>() {})
} catch (e: NullPointerException) {
    // Any NullPointerException along the request is reported as a missing response body
    throw ApiException(20012, "response body is null")
} catch (e: JsonParseException) {
    throw ApiException(20012, "response parse failure", e)
}

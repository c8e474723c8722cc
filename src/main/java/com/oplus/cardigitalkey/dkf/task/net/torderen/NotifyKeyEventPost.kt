/*
 * Sends a key event notification by serializing the map body to JSON and POSTing it to the wallet
 * base URL joined with path, then parses the reply as a ResponseResult carrying a Boolean. Consent
 * is checked first and connectivity second. The OkHttp call runs asynchronously while the
 * coroutine is suspended. Every failure is reported as ApiException, with 20022 when consent is
 * missing and 20012 otherwise.
 */
package com.oplus.cardigitalkey.dkf.task.net.torderen

import android.content.Context
import com.google.gson.reflect.TypeToken
import com.oplus.cardigitalkey.dkf.activity.StatementHelper
import com.oplus.cardigitalkey.torderen.data.ResponseResult
import com.oplus.cardigitalkey.torderen.network.gson
import com.oplus.cardigitalkey.torderen.network.client
import com.oplus.cardigitalkey.torderen.network.jsonMediaType
import com.oplus.cardigitalkey.torderen.network.getWalletUrl
import com.oplus.cardigitalkey.torderen.network.isNetworkAvailable
import com.oplus.cardigitalkey.torderen.task.ApiException
import com.oplus.cardigitalkey.utils.Logger2
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.time.TimeSource
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import java.io.IOException

private suspend fun notifyKeyEventPost(
    context: Context,
    path: String,
    body: Map<*, *>
): ResponseResult<Boolean> {
    try {
        if (!StatementHelper.isAgreeUserStatement(context)) {
            throw ApiException(20022, "user not agree user statement")
        }
        if (!context.isNetworkAvailable()) {
            throw ApiException(20012, "net Work disconnected")
        }

        // A path without a leading slash gets one inserted, so "event" and "/event" produce the
        // same URL.
        val url = getWalletUrl().let { baseUrl ->
            if (path.startsWith("/")) {
                baseUrl + path
            } else {
                "$baseUrl/$path"
            }
        }
        val json = gson.toJson(body)
        val request = Request.Builder()
            .url(url)
            .post(json.toRequestBody(jsonMediaType))
            .build()
        val call = client.newCall(request)
        val start = TimeSource.Monotonic.markNow()
        Logger2.debugLong("Network", "url = $url, jsonBody = $json")
        // If the caller's coroutine is cancelled, the call is cancelled too, and a late response
        // is closed by the onCancellation handler passed to resume.
        val response = suspendCancellableCoroutine<Response> { continuation ->
            continuation.invokeOnCancellation { call.cancel() }
            call.enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    continuation.resumeWithException(ApiException(20012, "request failure", e))
                }

                override fun onResponse(call: Call, response: Response) {
                    continuation.resume(response) { response.close() }
                }
            })
        }
        val duration = start.elapsedNow()
        // A null body raises 20012. Otherwise the text is logged with the elapsed time before Gson
        // maps it onto ResponseResult<Boolean>.
        val responseJson = response.body?.string()
        if (responseJson != null) {
            Logger2.debugLong("Network", "url = $url, duration = $duration, responseJson: $responseJson")
            return gson.fromJson(
                responseJson,
                object : TypeToken<ResponseResult<Boolean>>() {}
            )
        } else {
            throw ApiException(20012, "response body is null")
        }
    } catch (e: NullPointerException) {
        throw ApiException(20012, "response body is null")
    }
}

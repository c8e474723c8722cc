/*
 * Sends a POST with a JSON body to a path on the wallet server and decodes the reply as a
 * ResponseResult of SharedCsrResponse. Before any I/O it requires an accepted user statement and
 * an available network. It suspends on an asynchronous OkHttp call, and cancelling the coroutine
 * also cancels the HTTP call.
 */
package com.oplus.cardigitalkey.dkf.task.net.torderen

import android.content.Context
import com.google.gson.reflect.TypeToken
import com.oplus.cardigitalkey.dkf.activity.StatementHelper
import com.oplus.cardigitalkey.dkf.task.net.torderen.response.SharedCsrResponse
import com.oplus.cardigitalkey.torderen.data.ResponseResult
import com.oplus.cardigitalkey.torderen.network.gson
import com.oplus.cardigitalkey.torderen.network.client
import com.oplus.cardigitalkey.torderen.network.jsonMediaType
import com.oplus.cardigitalkey.torderen.network.getWalletUrl
import com.oplus.cardigitalkey.torderen.network.isNetworkAvailable
import com.oplus.cardigitalkey.torderen.task.ApiException
import com.oplus.cardigitalkey.utils.Logger2
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.time.TimeSource

suspend fun postSignSharedKeyRequest(
    context: Context,
    path: String,
    body: Map<*, *>
): ResponseResult<SharedCsrResponse> =
    try {
        // Statement consent is checked first, so it takes precedence: a device that is offline
        // without consent reports 20022, not 20012.
        if (!StatementHelper.isAgreeUserStatement(context)) {
            throw ApiException(20022, "user not agree user statement")
        }
        if (!context.isNetworkAvailable()) {
            throw ApiException(20012, "net Work disconnected")
        }
        var url = getWalletUrl()
        // Normalises the joint between base and path: "/x" and "x" both produce base + "/x".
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
        // Elapsed time is measured from just before the request is logged and enqueued until the
        // continuation resumes.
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
                    // If the coroutine was cancelled before this callback, the lambda closes the
                    // response instead of leaking it. Only transport errors go to onFailure, so
                    // error statuses reach the JSON parse.
                    continuation.resume(response) { response.close() }
                }
            })
        }
        val duration = startMark.elapsedNow()
        val responseJson = response.body?.string()
            ?: throw ApiException(20012, "response body is null")
        Logger2.debugLong("Network", "url = $url, duration = $duration, responseJson: $responseJson")
        // The anonymous TypeToken carries the full generic type past erasure, so the payload is
        // built as SharedCsrResponse and not as a raw map.
        gson.fromJson<ResponseResult<SharedCsrResponse>>(
            responseJson,
            object : TypeToken<ResponseResult<SharedCsrResponse>>() {}
        )
    } catch (e: NullPointerException) {
        // Null-pointer failures are reported as ApiException 20012, the same code used for
        // transport errors. Other exceptions are not caught here.
        throw ApiException(20012, "response body is null")
    }

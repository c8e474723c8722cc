/*
 * Posts a JSON-encoded map to a path under the wallet base URL and decodes the reply as a
 * ResponseResult of ManagerKeyResponse. It checks user consent and then connectivity, builds the
 * URL, sends the request through the shared OkHttp client and suspends until the asynchronous
 * callback answers. Each failure surfaces as ApiException: 20022 for missing consent, and 20012
 * for network, transport or empty-body problems.
 */
package com.oplus.cardigitalkey.dkf.task.net.torderen

import android.content.Context
import com.google.gson.reflect.TypeToken
import com.oplus.cardigitalkey.dkf.activity.StatementHelper
import com.oplus.cardigitalkey.torderen.data.ManagerKeyResponse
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

private suspend fun manageKeyPost(
    context: Context,
    path: String,
    body: Map<*, *>
): ResponseResult<ManagerKeyResponse> {
    try {
        // Consent is checked before connectivity, so a user who has not agreed gets 20022 even
        // while offline.
        if (!StatementHelper.isAgreeUserStatement(context)) {
            throw ApiException(20022, "user not agree user statement")
        }
        if (!context.isNetworkAvailable()) {
            throw ApiException(20012, "net Work disconnected")
        }

        // Exactly one slash joins the parts: "keys" yields base + "/keys", while "/keys" is
        // appended unchanged.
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
        // Cancelling the coroutine cancels the OkHttp call, and a response that arrives after
        // cancellation is closed by the resume handler instead of being leaked.
        val response = suspendCancellableCoroutine<Response> { continuation ->
            continuation.invokeOnCancellation { call.cancel() }
            call.enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    continuation.resumeWithException(
                        ApiException(
                            20012,
                            "request failure",
                            e
                        )
                    )
                }

                override fun onResponse(call: Call, response: Response) {
                    continuation.resume(response) { response.close() }
                }
            })
        }
        // The measured time runs from just before enqueue to the callback, and does not include
        // reading the body.
        val duration = start.elapsedNow()
        // OkHttp's string() reads the whole body into memory and closes it.
        val responseJson = response.body?.string()
        if (responseJson != null) {
            Logger2.debugLong("Network", "url = $url, duration = $duration, responseJson: $responseJson")
            return gson.fromJson(
                responseJson,
                object : TypeToken<ResponseResult<ManagerKeyResponse>>() {}
            )
        } else {
            throw ApiException(20012, "response body is null")
        }
    } catch (e: NullPointerException) {
        throw ApiException(20012, "response body is null")
    }
}

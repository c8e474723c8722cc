/*
 * Posts a JSON body to a wallet endpoint and decodes the reply as a list of car key statuses. Two
 * precondition checks run first. The URL is then joined, the map is serialized with the shared
 * Gson, and a call on the shared OkHttp client is enqueued and awaited inside a cancellable
 * coroutine.
 */
package com.oplus.cardigitalkey.dkf.task.net.torderen

import android.content.Context
import com.google.gson.reflect.TypeToken
import com.oplus.cardigitalkey.dkf.activity.StatementHelper
import com.oplus.cardigitalkey.torderen.data.CarKeyStatus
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
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.time.TimeSource
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/**
 * Errors this function detects itself surface as ApiException: 20022 when the statement is not
 * agreed, and 20012 for no network, a request failure or a missing body.
 */
private suspend inline fun postCarKeyStatus(
    context: Context,
    path: String,
    body: Map<Any?, Any?>
): ResponseResult<List<CarKeyStatus>> {
    try {
        // The statement check comes first, so a user who has not agreed gets 20022 even while
        // offline.
        if (!StatementHelper.isAgreeUserStatement(context)) {
            throw ApiException(20022, "user not agree user statement")
        }
        if (!context.isNetworkAvailable()) {
            throw ApiException(20012, "net Work disconnected")
        }
        val baseUrl = getWalletUrl()
        // A leading slash is not doubled: path "status" and path "/status" both yield the base
        // followed by "/status".
        val url = if (path.startsWith("/")) {
            "$baseUrl$path"
        } else {
            "$baseUrl/$path"
        }
        val gson = gson
        val jsonBody = gson.toJson(body)
        val requestBody = jsonBody.toRequestBody(jsonMediaType)
        val request = Request.Builder()
            .url(url)
            .post(requestBody)
            .build()
        val call = client.newCall(request)
        // 收集请求耗时信息
        val mark = TimeSource.Monotonic.markNow()
        Logger2.debugLong("Network", "url = $url, jsonBody = $jsonBody")
        // Cancelling the awaiting coroutine cancels the OkHttp call, so the request does not keep
        // running after the caller gives up.
        val response = suspendCancellableCoroutine<Response> { cont ->
            cont.invokeOnCancellation { call.cancel() }
            call.enqueue(object: Callback {
                override fun onFailure(call: Call, e: IOException) {
                    cont.resumeWithException(ApiException(20012, "request failure", e))
                }

                override fun onResponse(call: Call, response: Response) {
                    cont.resume(response) { response.close() }
                }
            })
        }
        // The mark is read before string() consumes the body, so the duration covers waiting for
        // the response but not downloading its body.
        val duration = mark.elapsedNow()
        response.body?.string()?.let {
            Logger2.debugLong("Network", "url = $url, duration = $duration, responseJson: $it")
            return gson.fromJson(it, object : TypeToken<ResponseResult<List<CarKeyStatus>>>() {})
        }
        throw ApiException(20012, "response body is null")
    } catch(e: NullPointerException) {
        throw ApiException(20012, "response body is null")
    }
}

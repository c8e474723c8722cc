/*
 * Sends a map as JSON to a wallet endpoint and parses the reply into a GetMidCsrResponse result.
 * User-statement consent and network availability are checked before any request is built. The
 * call is enqueued on the shared client and awaited through a cancellable coroutine. Elapsed time
 * is measured around that wait, and the body text is logged before Gson decodes it.
 */
package com.oplus.cardigitalkey.dkf.task.net.torderen

import android.content.Context
import com.google.gson.reflect.TypeToken
import com.oplus.cardigitalkey.dkf.activity.StatementHelper
import com.oplus.cardigitalkey.dkf.task.net.torderen.response.GetMidCsrResponse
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
 * Returns the decoded result; 20022 signals missing consent, and 20012 signals no network, a
 * failed request or an absent body.
 */
private suspend inline fun postMidCsr(
    context: Context,
    path: String,
    body: Map<Any?, Any?>
) : ResponseResult<GetMidCsrResponse> {
    try {
        if (!StatementHelper.isAgreeUserStatement(context)) {
            throw ApiException(20022, "user not agree user statement")
        }
        if (!context.isNetworkAvailable()) {
            throw ApiException(20012, "net Work disconnected")
        }
        // 设置请求地址
        val baseUrl = getWalletUrl()
        // Joins base and path with exactly one slash when the path lacks one, e.g. "csr" and
        // "/csr" both become base + "/csr".
        val url = if (path.startsWith("/")) {
            "$baseUrl$path"
        } else {
            "$baseUrl/$path"
        }
        // 组装参数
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

        // The cancellation hook cancels the OkHttp call, so abandoning the coroutine also stops
        // the in-flight request.
        val response = suspendCancellableCoroutine<Response> { cont ->
            cont.invokeOnCancellation { call.cancel() }
            call.enqueue(object: Callback {
                override fun onFailure(call: Call, e: IOException) {
                    cont.resumeWithException(ApiException(20012, "request failure", e))
                }

                override fun onResponse(call: Call, response: Response) {
                    // A response arriving after cancellation is closed by this handler instead of
                    // being delivered.
                    cont.resume(response) { response.close() }
                }
            })
        }
        // Measured before the body is read, so the logged duration excludes the time spent reading
        // the body text.
        val duration = mark.elapsedNow()
        response.body?.string()?.let {
            Logger2.debugLong("Network", "url = $url, duration = $duration, responseJson: $it")
            return gson.fromJson(it, object : TypeToken<ResponseResult<GetMidCsrResponse>>() {})
        }
        throw ApiException(20012, "response body is null")
    } catch (e: NullPointerException) {
        throw ApiException(20012, "response body is null")
    }
}

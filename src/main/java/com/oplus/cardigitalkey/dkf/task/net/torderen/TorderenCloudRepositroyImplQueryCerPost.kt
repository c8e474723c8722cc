/*
 * Posts a map as JSON to a path under the wallet base URL and parses the reply as a ResponseResult
 * whose data is a list of CertificateDataVo. It follows the same steps as the other post
 * functions: a consent check, a network check, an awaited asynchronous OkHttp call, and logging.
 * Only NullPointerException is caught, so Gson parse errors propagate as they are.
 */
package com.oplus.cardigitalkey.dkf.task.net.torderen

import android.content.Context
import com.google.gson.reflect.TypeToken
import com.oplus.cardigitalkey.dkf.activity.StatementHelper
import com.oplus.cardigitalkey.torderen.data.CertificateDataVo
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

 suspend fun postQueryCer(
    context: Context,
    path: String,
    body: Map<String, Any?>
): ResponseResult<List<CertificateDataVo>> = try {
    if (!StatementHelper.isAgreeUserStatement(context)) {
        throw ApiException(20022, "user not agree user statement")
    }
    if (!context.isNetworkAvailable()) {
        throw ApiException(20012, "net Work disconnected")
    }
    val baseUrl = getWalletUrl()
    val url = if (path.startsWith("/")) "$baseUrl$path" else "$baseUrl/$path"
    // Map entries are serialized by the shared gson instance, so its configuration decides how
    // null values appear in the body.
    val jsonBody = gson.toJson(body)
    val request = Request.Builder().url(url).post(jsonBody.toRequestBody(jsonMediaType)).build()
    val call = client.newCall(request)
    val timeMark = TimeSource.Monotonic.markNow()
    Logger2.debugLong("Network", "url = $url, jsonBody = $jsonBody")

    // Suspends until OkHttp calls back on its own thread; invokeOnCancellation ties coroutine
    // cancellation to call.cancel().
    val response = suspendCancellableCoroutine<Response> { continuation ->
        continuation.invokeOnCancellation { call.cancel() }
        call.enqueue(object : Callback {
            // Connection and I/O failures become ApiException 20012, with the IOException kept as
            // the cause.
            override fun onFailure(call: Call, e: IOException) {
                continuation.resumeWithException(ApiException(20012, "request failure", e))
            }

            override fun onResponse(call: Call, response: Response) {
                continuation.resume(response) { response.close() }
            }
        })
    }

    val responseJson = response.body?.string()
        ?: throw ApiException(20012, "response body is null")
    Logger2.debugLong("Network", "url = $url, duration = ${timeMark.elapsedNow()}, responseJson: $responseJson")
    // The anonymous TypeToken subclass keeps the nested generic type at runtime, so Gson builds
    // CertificateDataVo objects inside the list instead of plain maps.
    gson.fromJson(responseJson, object : TypeToken<ResponseResult<List<CertificateDataVo>>>() {})
} catch (e: NullPointerException) {
    // Any NullPointerException along the request is reported as a missing response body
    throw ApiException(20012, "response body is null")
}

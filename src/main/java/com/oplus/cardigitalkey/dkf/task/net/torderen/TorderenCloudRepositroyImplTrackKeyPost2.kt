/*
 * Posts a JSON body to a path under the wallet base URL and decodes the reply into a
 * ResponseResult holding a TrackKeyResponseVO. Invoking the object first requires an accepted user
 * statement and an available network, then builds the POST, enqueues it on the shared OkHttp
 * client and suspends until the callback delivers a response or an error. The reply is logged with
 * its round-trip time and deserialized through a TypeToken; the failures it recognises surface as
 * ApiException.
 */
package com.oplus.cardigitalkey.dkf.task.net.torderen

import android.content.Context
import com.google.gson.reflect.TypeToken
import com.oplus.cardigitalkey.dkf.activity.StatementHelper
import com.oplus.cardigitalkey.torderen.data.ResponseResult
import com.oplus.cardigitalkey.torderen.data.TrackKeyResponseVO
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
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

class TorderenCloudRepositroyImplTrackKeyPost2(
    private val context: Context,
    private val path: String,
    private val body: Map<String, Any?>
) {

    suspend operator fun invoke(): ResponseResult<TrackKeyResponseVO> {
        // a NullPointerException anywhere in the request is reported as a missing response body
        try {
            // Runs ahead of the connectivity check, so code 20022 wins over 20012 when both
            // conditions fail.
            if (!StatementHelper.isAgreeUserStatement(context)) {
                throw ApiException(20022, "user not agree user statement")
            }
            if (!context.isNetworkAvailable()) {
                throw ApiException(
                    20012,
                    "net Work disconnected"
                )
            }
            val walletUrl = getWalletUrl()
            // A leading slash is kept as is, and a missing one is added: for both "/x" and "x" the
            // base is followed by "/x".
            val fullPath = if (path.startsWith("/")) walletUrl + path else "$walletUrl/$path"
            val jsonBody = gson.toJson(body)
            val request = Request.Builder()
                .url(fullPath)
                .post(jsonBody.toRequestBody(jsonMediaType))
                .build()
            val callObj = client.newCall(request)
            // The duration below spans enqueue to callback and excludes reading the body into a
            // string.
            val timeMark = TimeSource.Monotonic.markNow()
            Logger2.debugLong(
                "Network", "url = $fullPath, jsonBody = $jsonBody"
            )

            val response = suspendCancellableCoroutine<Response> { cont ->
                cont.invokeOnCancellation {
                    // Aborts the in-flight call when the coroutine is cancelled; the IOException
                    // OkHttp then raises in onFailure has no effect on the already cancelled
                    // continuation.
                    callObj.cancel()
                }
                callObj.enqueue(object : okhttp3.Callback {
                    override fun onFailure(call: okhttp3.Call, e: IOException) {
                        cont.resumeWithException(ApiException(20012, "request failure", e))
                    }

                    override fun onResponse(call: okhttp3.Call, response: okhttp3.Response) {
                        // The lambda receives the cancellation cause and ignores it; it closes the
                        // response if cancellation lands between this resume and the coroutine
                        // continuing.
                        cont.resume(response) { _ -> response.close() }
                    }
                })
            }

            val duration = timeMark.elapsedNow()
            val responseString =
                response.body?.string() ?: throw ApiException(20012, "response body is null")
            Logger2.debugLong(
                "Network",
                "url = $fullPath, duration = $duration, responseJson: $responseString"
            )
            // The anonymous TypeToken carries the nested generic argument, so the payload is
            // decoded as TrackKeyResponseVO rather than a map.
            return gson.fromJson(responseString, object : TypeToken<ResponseResult<TrackKeyResponseVO>>() {})
        } catch (e: NullPointerException) {
            // A new ApiException is thrown without the NullPointerException as its cause.
            throw ApiException(20012, "response body is null")
        }
    }
}

/*
 * Sends one JSON POST to a path under the wallet base URL and parses the reply as a ResponseResult
 * of TrackKeyResponseVO. Calling the instance checks the user statement and the network first,
 * then serializes the body map with Gson, enqueues an OkHttp call and suspends until its callback
 * resumes the coroutine. Request and response are logged, the latter with the elapsed time, and
 * the failures it detects are thrown as ApiException.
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

class TorderenCloudRepositroyImplTrackKeyPost1(
    private val context: Context,
    private val path: String,
    private val body: Map<String, Any?>
) {

    suspend operator fun invoke(): ResponseResult<TrackKeyResponseVO> {
        // a NullPointerException anywhere in the request is reported as a missing response body
        try {
            // This check runs before the network check, so a user who has not accepted the
            // statement gets code 20022 even when offline.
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
            // Adds exactly one slash between base and path: "/x" is appended as is, while "x"
            // becomes base + "/x".
            val fullPath = if (path.startsWith("/")) walletUrl + path else "$walletUrl/$path"
            val jsonBody = gson.toJson(body)
            val request = Request.Builder()
                .url(fullPath)
                .post(jsonBody.toRequestBody(jsonMediaType))
                .build()
            val callObj = client.newCall(request)
            // The mark is taken before enqueue, so the logged duration covers queueing and the
            // round trip but not the body read further down.
            val timeMark = TimeSource.Monotonic.markNow()
            Logger2.debugLong(
                "Network", "url = $fullPath, jsonBody = $jsonBody"
            )

            val response = suspendCancellableCoroutine<Response> { cont ->
                cont.invokeOnCancellation {
                    // Cancelling the coroutine aborts the HTTP call; OkHttp then calls onFailure,
                    // whose resume is ignored because the continuation is already cancelled.
                    callObj.cancel()
                }
                callObj.enqueue(object : okhttp3.Callback {
                    override fun onFailure(call: okhttp3.Call, e: IOException) {
                        cont.resumeWithException(ApiException(20012, "request failure", e))
                    }

                    override fun onResponse(call: okhttp3.Call, response: okhttp3.Response) {
                        // If the coroutine is cancelled after this resume but before it runs, the
                        // handler closes the response so its connection is released.
                        cont.resume(response) { response.close() }
                    }
                })
            }

            val duration = timeMark.elapsedNow()
            // Reads the whole body into a single string in memory.
            val responseString =
                response.body?.string() ?: throw ApiException(20012, "response body is null")
            Logger2.debugLong(
                "Network",
                "url = $fullPath, duration = $duration, responseJson: $responseString"
            )
            // The anonymous TypeToken subclass keeps the full generic type, so Gson builds a
            // TrackKeyResponseVO inside ResponseResult rather than a plain map.
            return gson.fromJson(responseString, object : TypeToken<ResponseResult<TrackKeyResponseVO>>() {})
        } catch (e: NullPointerException) {
            // The caught exception is dropped rather than attached as the cause.
            throw ApiException(20012, "response body is null")
        }
    }
}

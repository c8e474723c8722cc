/*
 * Performs a JSON POST to a path on the wallet base URL and returns a ResponseResult whose data is
 * a Boolean. Each call verifies the user statement and connectivity, serializes the body with
 * Gson, then bridges the asynchronous OkHttp callback into a suspend call. It logs the request and
 * the response with its elapsed time, and throws ApiException for the failures it recognises.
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
import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.time.TimeSource
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

class TorderenCloudRepositroyImplUpdateKeyInfoPost1(
    private val context: Context,
    private val path: String,
    private val body: Map<String, Any?>
) {

    suspend operator fun invoke(): ResponseResult<Boolean> {
        // a NullPointerException anywhere in the request is reported as a missing response body
        try {
            // Checked first, so code 20022 is thrown instead of 20012 when both conditions fail.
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
            // Produces a single separating slash either way: "/x" is appended directly, while "x"
            // becomes base + "/x".
            val fullPath = if (path.startsWith("/")) {
                walletUrl + path
            } else {
                "$walletUrl/$path"
            }
            val jsonBody = gson.toJson(body)
            val request = Request.Builder()
                .url(fullPath)
                .post(jsonBody.toRequestBody(jsonMediaType))
                .build()
            val callObj = client.newCall(request)
            // Taken just before enqueue, so the duration measures queueing and the network round
            // trip only.
            val timeMark = TimeSource.Monotonic.markNow()
            Logger2.debugLong(
                "Network", "url = $fullPath, jsonBody = $jsonBody"
            )

            val response = suspendCancellableCoroutine<Response> { cont ->
                cont.invokeOnCancellation {
                    // Cancelling the waiting coroutine cancels the OkHttp call; the resulting
                    // onFailure is ignored because the continuation has already been cancelled.
                    callObj.cancel()
                }
                callObj.enqueue(object : okhttp3.Callback {
                    override fun onFailure(call: okhttp3.Call, e: IOException) {
                        cont.resumeWithException(ApiException(20012, "request failure", e))
                    }

                    override fun onResponse(call: okhttp3.Call, response: okhttp3.Response) {
                        // The handler closes the response when the coroutine is cancelled after
                        // being resumed but before it resumes running, so the connection is not
                        // leaked.
                        cont.resume(response) { response.close() }
                    }
                })
            }

            val duration = timeMark.elapsedNow()
            // Loads the complete body into memory as one string.
            val responseString =
                response.body?.string() ?: throw ApiException(20012, "response body is null")
            Logger2.debugLong(
                "Network",
                "url = $fullPath, duration = $duration, responseJson: $responseString"
            )
            // The TypeToken subclass keeps the Boolean type argument so Gson knows the type of the
            // data inside ResponseResult.
            return gson.fromJson(responseString, object : TypeToken<ResponseResult<Boolean>>() {})
        } catch (e: NullPointerException) {
            // The new ApiException carries no reference to the caught NullPointerException.
            throw ApiException(20012, "response body is null")
        }
    }
}

package com.oplus.cardigitalkey.dkf.task.net.torderen

import android.content.Context
import com.privinor.utils.RequestBean
import com.google.gson.reflect.TypeToken
import com.oplus.cardigitalkey.dkf.activity.StatementHelper
import com.oplus.cardigitalkey.dkf.task.net.BasicNetTask
import com.oplus.cardigitalkey.dkf.task.net.torderen.response.GetVehicleProfileResponse
import com.oplus.cardigitalkey.dkf.task.net.torderen.response.ValidAbilityResponse
import com.oplus.cardigitalkey.torderen.data.ResponseResult
import com.oplus.cardigitalkey.torderen.network.carControlUrl
import com.oplus.cardigitalkey.torderen.network.gson
import com.oplus.cardigitalkey.torderen.network.httpClient
import com.oplus.cardigitalkey.torderen.network.isNetworkAvailable
import com.oplus.cardigitalkey.torderen.network.jsonMediaType
import com.oplus.cardigitalkey.torderen.network.walletUrl
import com.oplus.cardigitalkey.torderen.task.ApiException
import com.oplus.cardigitalkey.utils.Logger2
import kotlinx.coroutines.suspendCancellableCoroutine
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.time.TimeSource
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

class TorderenCloudRepositroyImpl {

    /**
     * Posts body as JSON to the wallet host and parses the reply as
     * ResponseResult<GetVehicleProfileResponse>. Failures surface as ApiException: 20022 without
     * the statement, 20012 for network or empty responses.
     */
    private suspend fun postResult(
        context: Context,
        path: String,
        body: Map<String, Any?>
    ): ResponseResult<GetVehicleProfileResponse> {
        try {
            // Both checks run before any request is built, so no traffic is sent without the
            // statement or a network.
            if (!StatementHelper.isUserStatementAgreed(context)) {
                throw ApiException(20022, "user not agree user statement")
            }
            if (!isNetworkAvailable(context)) {
                throw ApiException(20012, "net Work disconnected")
            }
            // Exactly one slash joins host and path: "/a" and "a" both become walletUrl + "/a".
            val url = if (path.startsWith("/")) walletUrl + path else "$walletUrl/$path"

            val jsonBody = gson.toJson(body)
            val request = Request.Builder().url(url).post(jsonBody.toRequestBody(jsonMediaType)).build()
            val call = httpClient.newCall(request)
            // The monotonic mark is taken just before the request is sent, so the logged duration
            // covers the whole round trip including queueing.
            val mark = TimeSource.Monotonic.markNow()
            Logger2.debugLong("Network", "url = $url, jsonBody = $jsonBody")
            // Suspends until OkHttp calls back. Cancelling the coroutine cancels the HTTP call.
            val response = suspendCancellableCoroutine<Response> { cont ->
                cont.invokeOnCancellation { call.cancel() }
                call.enqueue(object : Callback{
                    override fun onFailure(call: Call, e: IOException) {
                        cont.resumeWithException(ApiException(20012, "request failure", e))
                    }

                    override fun onResponse(call: Call, response: Response) {
                        cont.resume(response)
                    }
                })
            }
            val duration = mark.elapsedNow()

            // The status code is not checked here; any body is read and parsed.
            val responseBody = response.body ?: throw ApiException(20012, "response body is null")
            val responseJson = responseBody.string()

            Logger2.debugLong("Network", "url = $url, duration = $duration, responseJson: $responseJson")

            return gson.fromJson(
                responseJson, object : TypeToken<ResponseResult<GetVehicleProfileResponse>>() {})
        } catch (e: NullPointerException) {
            // Any missing value along the request/response path is reported as an empty response
            throw ApiException(20012, "response body is null")
        }
    }

    /**
     * Like postResult but against carControlUrl, and it returns only the data field of the parsed
     * ResponseResult.
     */
    private suspend fun postCarLinkCloud(
        context: Context,
        path: String,
        body: Map<String, Any?>
    ): ValidAbilityResponse {
        try {
            if (!StatementHelper.checkUserStatementAgreed(context)) {
                throw ApiException(20022, "user not agree user statement")
            }
            if (!isNetworkAvailable(context)) {
                throw ApiException(20012, "net Work disconnected")
            }
            val url = if (path.startsWith("/")) carControlUrl + path else "$carControlUrl/$path"
            Logger2.error("Network", "postCarLinkCloud: $url")
            val token = RequestBean.encrypt(body)
            // A new client is built per call so the interceptor carries the token derived from
            // this body; callTimeout bounds the whole call at 10 seconds.
            val carLinkHttpClient = OkHttpClient.Builder().callTimeout(10, TimeUnit.SECONDS)
                .addInterceptor(BasicNetTask.CarLinkHeaderInterceptor(token)).build()
            val jsonBody = gson.toJson(body)
            val request = Request.Builder().url(url).post(jsonBody.toRequestBody(jsonMediaType)).build()
            val call = carLinkHttpClient.newCall(request)
            val mark = TimeSource.Monotonic.markNow()
            Logger2.debugLong("Network", "url = $url, jsonBody = $jsonBody")
            val response = suspendCancellableCoroutine<Response> { cont ->
                cont.invokeOnCancellation { call.cancel() }
                call.enqueue(object : Callback {
                    override fun onFailure(call: Call, e: IOException) {
                        cont.resumeWithException(ApiException(20012, "request failure", e))
                    }

                    override fun onResponse(call: Call, response: Response) {
                        cont.resume(response)
                    }
                })
            }
            val duration = mark.elapsedNow()

            val responseBody = response.body ?: throw ApiException(20012, "response body is null")
            val responseJson = responseBody.string()

            Logger2.debugLong("Network", "url = $url, duration = $duration, responseJson: $responseJson")

            return gson.fromJson(
                responseJson, object : TypeToken<ResponseResult<ValidAbilityResponse>>() {}).data
        } catch (e: NullPointerException) {
            // Any missing value along the request/response path is reported as an empty response
            throw ApiException(20012, "response body is null")
        }
    }
}

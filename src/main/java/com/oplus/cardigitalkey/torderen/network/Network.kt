/*
 * Posts JSON requests to two backends whose base URLs come from the RusManager handler, and builds
 * vehicle-status, remote-control and SSD-key calls on top of them. The two generic senders,
 * postResult and postCarLinkCloud, first check that the user has agreed to the user statement and
 * that a network is available. They then join the base URL and path, run OkHttp's callback-based
 * call as a cancellable coroutine on the IO dispatcher, and decode the body with Gson into
 * ResponseResult<T>. postResult uses the shared client and returns the whole result.
 * postCarLinkCloud builds a client for each call and returns only the data field. The functions at
 * the bottom fill request maps and pass fixed paths to postResult.
 */
package com.oplus.cardigitalkey.torderen.network

import android.content.Context
import android.net.ConnectivityManager
import com.privinor.utils.RequestBean
import com.google.gson.Gson
import com.jalrovik.utils.AppUtil
import com.google.gson.reflect.TypeToken
import com.oplus.cardigitalkey.dkf.activity.StatementHelper
import com.oplus.cardigitalkey.dkf.key.DigitalKeyUtil
import com.oplus.cardigitalkey.dkf.task.net.BasicNetTask
import com.oplus.cardigitalkey.dkf.task.net.GetScp03SenderNetTask
import com.oplus.cardigitalkey.torderen.data.ResponseResult
import com.oplus.cardigitalkey.torderen.remote.QueryVehicleStatus
import com.oplus.cardigitalkey.torderen.remote.RemotePushVehicleStatusInfo
import com.oplus.cardigitalkey.torderen.task.ApiException
import com.oplus.cardigitalkey.rus.RusManager
import com.oplus.cardigitalkey.utils.ByteUtils
import com.oplus.cardigitalkey.utils.Logger2
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.time.measureTimedValue

fun getWalletUrl(): String {
    return RusManager.getInstance(AppUtil.getAppContext()).handler.getWalletUrl()
}

fun getCarControlUrl(): String {
    return RusManager.getInstance(AppUtil.getAppContext()).handler.getCarControlUrl()
}

/**
 * One client, shared by every postResult request, with a ten-second call timeout and
 * BasicNetTask's HeaderInterceptor applied to each request.
 */
val client: OkHttpClient = OkHttpClient.Builder()
    .callTimeout(10, TimeUnit.SECONDS)
    .addInterceptor(BasicNetTask.HeaderInterceptor())
    .build()

val gson = Gson()
val jsonMediaType = "application/json; charset=utf-8".toMediaType()

/**
 * activeNetworkInfo is null when no network is active, which gives false, so this reports a usable
 * network only when one is active and marked available.
 */
fun Context.isNetworkAvailable():Boolean{
    val networkInfo = (getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo
    return networkInfo?.isAvailable ?: false
}

/**
 * T is reified so that the TypeToken subclass below can capture ResponseResult<T> with its real
 * type argument for Gson. Failures surface as ApiException: 20022 for missing consent, and 20012
 * for no network, transport failure or a missing body.
 */
suspend inline fun <reified T> postResult(
    context: Context,
    uri: String,
    requestBean: Map<String, Any?>
): ResponseResult<T> {
    return withContext(Dispatchers.IO) {
        // A NullPointerException anywhere in the exchange is reported as a missing response body
        try {
            // Consent is checked before connectivity, so a device that is offline and has no
            // consent gets 20022, not 20012.
            if (!StatementHelper.isAgreeUserStatement(context)) {
                throw ApiException(20022, "user not agree user statement")
            }
            if (!context.isNetworkAvailable()) {
                throw ApiException(20012, "net Work disconnected")
            }
            // Joins the base URL and the path with exactly one slash: "a/b" and "/a/b" both become
            // base + "/a/b".
            val url = if (uri.startsWith("/")) {
                "${getWalletUrl()}$uri"
            } else {
                "${getWalletUrl()}/$uri"
            }

            val jsonBody = gson.toJson(requestBean)


            val request = Request.Builder().url(url).post(jsonBody.toRequestBody(jsonMediaType)).build()

            val call = client.newCall(request)
            // The timing ends when the coroutine resumes with the response, so the body read below
            // is not included in the logged duration.
            val measureTimedValue = measureTimedValue {
                Logger2.debugLong("Network", "url = $url")
                // Cancelling the coroutine cancels the OkHttp call, and an IOException from OkHttp
                // becomes ApiException 20012 with the cause kept.
                suspendCancellableCoroutine<Response> { cont ->
                    cont.invokeOnCancellation {
                        call.cancel()
                    }
                    call.enqueue(object : Callback {
                        override fun onFailure(call: Call, e: IOException) {
                            cont.resumeWithException(
                                ApiException(
                                    20012, "request failure", e
                                )
                            )
                        }

                        override fun onResponse(call: Call, response: Response) {
                            // If the coroutine is cancelled before this resume takes effect, the
                            // response is closed so that it is not left open.
                            cont.resume(response) { response.close() }
                        }
                    })
                }
            }
            val duration = measureTimedValue.duration
            val response = measureTimedValue.value

            // string() reads the whole body into memory and closes it, and a null body is turned
            // into ApiException 20012.
            val responseJson = response.body?.string() ?: run {
                throw ApiException(20012, "response body is null")
            }

            Logger2.debugLong("Network", "url = $url, duration = $duration")

            // The anonymous subclass keeps the full generic type, so Gson can build T inside data
            // instead of a plain map.
            val typeToken = object : TypeToken<ResponseResult<T>>() {}
            gson.fromJson(responseJson, typeToken)
        } catch (e: NullPointerException) {
            throw ApiException(20012, "response body is null")
        }
    }
}

/**
 * Works like postResult but targets the car-control base URL, uses the suspending consent check,
 * and adds per-request headers. It returns only the data of the decoded result, so a result with
 * null data gives null, and no other result field reaches the caller.
 */
suspend inline fun <reified T> postCarLinkCloud(context: Context, uri: String, requestBean: Map<String, Any?>): T? {
    return withContext(Dispatchers.IO) {
        // A NullPointerException anywhere in the exchange is reported as a missing response body
        try {
            if (!StatementHelper.isAgreeUserStatementSuspend(context)) {
                throw ApiException(20022, "user not agree user statement")
            }
            if (!context.isNetworkAvailable()) {
                throw ApiException(20012, "net Work disconnected")
            }
            val url = if (uri.startsWith("/")) {
                "${getCarControlUrl()}$uri"
            } else {
                "${getCarControlUrl()}/$uri"
            }
            Logger2.error("Network", "postCarLinkCloud: $url")
            // Derived from the same map that is serialized as the body below, so the value given
            // to the header interceptor and the posted JSON come from one input.
            val signRequestBean = RequestBean.encryptBody(requestBean)


            // A new client is built for each call because CarLinkHeaderInterceptor is constructed
            // with this request's signRequestBean.
            val credentialClient = OkHttpClient.Builder()
                .callTimeout(10, TimeUnit.SECONDS)
                .addInterceptor(BasicNetTask.CarLinkHeaderInterceptor(signRequestBean))
                .build()

            val jsonBody = gson.toJson(requestBean)
            val request = Request.Builder().url(url).post(jsonBody.toRequestBody(jsonMediaType)).build()

            val call = credentialClient.newCall(request)
            val measureTimedValue = measureTimedValue {
                Logger2.debugLong("Network", "url = $url")
                suspendCancellableCoroutine<Response> { cont ->
                    cont.invokeOnCancellation {
                        call.cancel()
                    }
                    call.enqueue(object : Callback {
                        override fun onFailure(call: Call, e: IOException) {
                            cont.resumeWithException(
                                ApiException(
                                    20012, "request failure", e
                                )
                            )
                        }

                        override fun onResponse(call: Call, response: Response) {
                            cont.resume(response) { response.close() }
                        }
                    })
                }
            }
            val duration = measureTimedValue.duration
            val response = measureTimedValue.value

            val responseJson = response.body?.string() ?: run {
                throw ApiException(20012, "response body is null")
            }

            Logger2.debugLong("Network", "url = $url, duration = $duration")

            val typeToken = object : TypeToken<ResponseResult<T>>() {}
            val result = gson.fromJson(responseJson, typeToken)
            result.data
        } catch (e: NullPointerException) {
            throw ApiException(20012, "response body is null")
        }
    }
}

/**
 * The version sent is looked up through the unsigned device key id derived from keyId. counter and
 * queryTimestamp are added to the map only when they are non-null, so a null leaves the key out.
 */
suspend fun queryPushVehicleStatus(context: Context, keyId: String,  expireTime: String?,  counter: Int?, queryTimestamp: Long?): ResponseResult<RemotePushVehicleStatusInfo> {
    val unsingedDeviceKeyId = DigitalKeyUtil.getUnsignedDeviceKeyId(keyId)
    val torderenAppVersion = RusManager.getInstance(context).handler.getRemoteVersion(unsingedDeviceKeyId)
    val requestBean = hashMapOf<String, Any?>(
        "keyId" to keyId,
        "version" to torderenAppVersion
    )
    if (counter != null){
        requestBean["counter"] = counter
    }
    if (queryTimestamp != null) {
        requestBean["queryTimestamp"] = queryTimestamp
    }
    return postResult(context, "nfc/car-key/torderen/key/v1/get-vehicle-status", requestBean)
}

/**
 * remoteControlRequestData and sign are forwarded unchanged next to the key id, expiry, version
 * and brand. The caller gets the whole ResponseResult, so it must check the result itself.
 */
suspend fun remoteControl(context: Context, keyId: String, expireTime: String, remoteControlRequestData: String, sign: String, vehicleBrandId: String): ResponseResult<Any> {
    val unsingedDeviceKeyId = DigitalKeyUtil.getUnsignedDeviceKeyId(keyId)
    val torderenAppVersion = RusManager.getInstance(context).handler.getRemoteVersion(unsingedDeviceKeyId)
    val requestBean = hashMapOf<String, Any?>(
        "keyId" to keyId,
        "expireTime" to expireTime,
        "version" to torderenAppVersion,
        "remoteControlRequestData" to remoteControlRequestData,
        "sign" to sign,
        "vehicleBrandId" to vehicleBrandId
    )
    return postResult(context, "nfc/car-key/torderen/key/v1/vehicle/status/control", requestBean)
}

/**
 * Sends the same key, expiry, version and brand fields as remoteControl, but to the fetch path,
 * and decodes data as QueryVehicleStatus.
 */
suspend fun queryVehicleStatus(context: Context, keyId: String, expireTime: String, vehicleBrandId: String): ResponseResult<QueryVehicleStatus> {
    val unsingedDeviceKeyId = DigitalKeyUtil.getUnsignedDeviceKeyId(keyId)
    val torderenAppVersion = RusManager.getInstance(context).handler.getRemoteVersion(unsingedDeviceKeyId)
    val requestBean = hashMapOf<String, Any?>(
        "keyId" to keyId,
        "expireTime" to expireTime,
        "version" to torderenAppVersion,
        "vehicleBrandId" to vehicleBrandId
    )
    return postResult(context, "nfc/car-key/torderen/key/v1/vehicle/status/fetch", requestBean)
}

/**
 * The CPLC bytes are sent as a hex string through ByteUtils.toHex together with the device
 * public-key coordinates. Only data is returned, so a response with no data gives null, while
 * transport and consent failures still throw ApiException.
 */
suspend fun querySsdKey(context: Context, cplc: ByteArray, pkxDevice: String, pkyDevice: String): GetScp03SenderNetTask.CommandDataSsd? {
    val cplcHex = ByteUtils.toHex(cplc)
    val requestBean = hashMapOf<String, Any?>(
        "cplc" to cplcHex,
        "pkxDevice" to pkxDevice,
        "pkyDevice" to pkyDevice
    )
    val commonResult = postResult<GetScp03SenderNetTask.CommandDataSsd>(context, "nfc/car-key/ccc/tsm/v1/query-ssd-key", requestBean)
    return commonResult.data
}

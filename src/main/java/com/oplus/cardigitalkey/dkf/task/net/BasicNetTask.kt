/*
 * Sends a synchronous POST to a path under the server URL held by RusManager and returns the
 * response body as text. Each post call builds a fresh OkHttpClient, lets a subclass adjust the
 * builder through setup, then adds HeaderInterceptor. Both interceptors follow one pattern: build
 * a header map with HeaderUtils, drop blank entries, replace the request's headers wholesale and
 * force a JSON Content-Type. Subclasses supply only the path through getUrl.
 */
package com.oplus.cardigitalkey.dkf.task.net

import com.privinor.utils.EncryptRequestBean
import com.jalrovik.utils.AppUtil
import com.jalrovik.utils.HeaderUtils
import com.oplus.cardigitalkey.rus.RusManager
import com.oplus.cardigitalkey.utils.Logger2
import okhttp3.Headers
import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

abstract class BasicNetTask {
    companion object {
        private const val TAG = "BasicNetTask"
        private const val DBG = false
        val JSON: MediaType = "application/json; charset=utf-8".toMediaType()
    }

    /**
     * Returns an empty string both on any exception and when the response has no body, so an empty
     * result covers both cases; a null bodyStr still sends a POST with a zero-length body and no
     * media type.
     */
    fun post(bodyStr: String? = null): String {
        val builder = OkHttpClient.Builder()
        setup(builder)
        // Added after setup, so it runs after any interceptors a subclass registered there.
        val httpClient: OkHttpClient = builder.addInterceptor(HeaderInterceptor())
            .build()
        val requestBody = bodyStr?.let { body ->
            body.toRequestBody(JSON)
        }?: "".toRequestBody(null)
        // The URL is the server base, a slash, then getUrl(); for example base X and path key/bind
        // give X/key/bind.
        val request: Request = Request.Builder()
            .url(RusManager.getInstance(AppUtil.getAppContext()).handler.getOemServerUrl() + "/" + getUrl())
            .post(requestBody)
            .build()
        try {
            httpClient.newCall(request).execute()
                .use {
                    val responseBody = it.body?.string()?: ""
                    Logger2.info(TAG, "request url = ${request.url}, response code: ${it.code}, body = $responseBody, end")
                    return responseBody
                }
        } catch (e: Exception) {
            Logger2.error(TAG, "response", e)
            return ""
        }
    }

    abstract fun getUrl(): String

    protected open fun setup(clientBuilder: OkHttpClient.Builder) {

    }

    open fun isFullUrl() : Boolean {
        return false
    }

    class CarLinkHeaderInterceptor(val body: EncryptRequestBean): Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            val originRequest = chain.request()
            val builder = Headers.Builder()
            // Headers come from the bean given at construction, not from the outgoing request.
            val headers = HeaderUtils.signHeaders(body)
            for (key: String in headers.keys) {
                // Entries with an empty key or a null or empty value are skipped, since OkHttp's
                // Headers.Builder rejects empty names.
                if (key.isNotEmpty() && headers[key]?.isNotEmpty() == true) {
                    builder.add(key, headers[key]!!)
                }
            }
            val newHeaders = builder.build()
            // headers() drops every header of the original request; Content-Type is set afterwards
            // so it overrides any value from the map.
            val finalRequest = originRequest
                .newBuilder()
                .headers(newHeaders)
                .header("Content-Type", "application/json; charset=UTF-8")
                .build()
            for ((key, value) in finalRequest.headers) {
                Logger2.debug(TAG, "=============HEADER=============: Key = $key, Value = $value")
            }
            return chain.proceed(finalRequest)
        }
    }

    class HeaderInterceptor : Interceptor {

        override fun intercept(chain: Interceptor.Chain): Response {
            val originRequest = chain.request()
            val builder = Headers.Builder()
            // Same steps as CarLinkHeaderInterceptor, but the header map is derived from the
            // outgoing request itself.
            val headers = HeaderUtils.initHeader(originRequest)
            for (key: String in headers.keys) {
                if (key.isNotEmpty() && headers[key]?.isNotEmpty() == true) {
                    builder.add(key, headers[key]!!)
                }
            }
            val newHeaders = builder.build()
            val finalRequest = originRequest
                .newBuilder()
                .headers(newHeaders)
                .header("Content-Type", "application/json; charset=UTF-8")
                .build()
            for ((key, value) in finalRequest.headers) {
                Logger2.debug(TAG, "=============HEADER=============: Key = $key, Value = $value")
            }
            return chain.proceed(finalRequest)
        }
    }

    enum class TASK_RESULT {
        SUCCESS,
        FAILED
    }
}

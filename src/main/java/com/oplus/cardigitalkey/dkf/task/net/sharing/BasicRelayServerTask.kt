/*
 * Sends one synchronous HTTP call to the relay server for a sharing dialog. A subclass supplies
 * the path through getUrl, and httpRequest joins it to the dialog's serverHost and runs the call
 * on a freshly built OkHttp client. Every call passes through HeaderInterceptorForRelayServer,
 * which swaps the request's headers for those HeaderUtils derives from the dialog. A null result
 * means either no dialog was given or the call threw.
 */
package com.oplus.cardigitalkey.dkf.task.net.sharing

import com.jalrovik.utils.HeaderUtils
import com.oplus.cardigitalkey.dkf.storage.CarKeySharingDialog
import com.oplus.cardigitalkey.utils.Logger2
import okhttp3.Headers
import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

abstract class BasicRelayServerTask {
    companion object {
        private const val TAG = "BasicRelayServerTask"
        private const val DBG = false
        val JSON: MediaType = "application/json; charset=utf-8".toMediaType()
    }

    /**
     * Replaces every header of the outgoing request with the non-empty pairs from HeaderUtils,
     * because headers(...) discards the original set; for example {A=x, B=""} sends only A.
     */
    class HeaderInterceptorForRelayServer(mDialog: CarKeySharingDialog) : Interceptor {
        var mDialog = mDialog

        override fun intercept(chain: Interceptor.Chain): Response {
            val original = chain.request()
            val builder: Headers.Builder = Headers.Builder()

            val tmpHeader: HashMap<String, String> = HeaderUtils.initHeaderForRelayServer(original, mDialog)

            // Only non-empty header names with non-empty values are forwarded
            for (key in tmpHeader.keys) {
                if (key.isNotEmpty()) {
                    if (tmpHeader[key]?.isNotEmpty() == true) {
                        builder.add(key, tmpHeader[key]!!)
                    }
                }
            }

            val headers = builder.build()
            // Content-Type is set after the header swap, so it always overrides any value
            // HeaderUtils produced.
            val request = original.newBuilder().headers(headers)
                .header("Content-Type", "application/json; charset=UTF-8")
                .build()
            return chain.proceed(request)
        }

    }

    abstract fun getUrl(): String?
    fun httpRequest(object_str: String? = null, mDialog: CarKeySharingDialog? = null, method : String): Response? {
        val builder = OkHttpClient.Builder()


        if (mDialog == null) {
            Logger2.error(TAG, "sharing dialog null")
            return null
        }

        builder.addInterceptor(HeaderInterceptorForRelayServer(mDialog))
        val mClient = builder.build()
        var mBody: RequestBody?
         if (!method.contentEquals("GET")) {
             if (object_str != null) {
                 mBody = object_str.toRequestBody(JSON)
             } else {
                 mBody = "".toRequestBody()
             }
         } else {
             mBody = null
         }
        val requestUrl = "${mDialog.serverHost}/${getUrl()}"
        val tempRequest = Request.Builder()
            .url(requestUrl)
            .method(method, mBody)
            .build()
        Logger2.debug(TAG, "request url = ${tempRequest.url}")
        var response:Response? = null
        // Exceptions are printed and swallowed, leaving response null; a returned Response belongs
        // to the caller, who must close it.
        try {
            response = mClient.newCall(tempRequest).execute()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return response
    }
}

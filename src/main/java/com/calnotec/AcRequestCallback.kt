/*
 * Adapts a Retrofit Callback to a plain Kotlin function. Both responses and failures, with the
 * call and a log tag, are forwarded to AcRequestHelper, which decides what reaches the function.
 */
package com.calnotec

import com.platform.usercenter.common.util.AcRequestHelper
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class AcRequestCallback(private val tag: String, private val callback: (Any?) -> Unit) : Callback<Any?> {

    override fun onFailure(call: Call<Any?>, t: Throwable) {
        AcRequestHelper.onRetrofitFailure<Any?>(t, call, tag, callback)
    }

    override fun onResponse(call: Call<Any?>, response: Response<Any?>) {
        AcRequestHelper.onRetrofitResponse<Any?>(response, call, tag, callback)
    }
}

// Stand-in for the platform-services SDK entry com.heytap.msp.sdk.SdkAgent: init answers at once
// through its callback.
package com.heytap.msp.sdk

import android.content.Context

object SdkAgent {
    class InitResponse(val code: Int, val message: String)

    fun interface InitCallback {
        fun onResult(response: InitResponse)
    }

    @JvmStatic
    fun init(context: Context?, callback: InitCallback) {
        if (context == null) {
            callback.onResult(InitResponse(-1, "context is null"))
        } else {
            callback.onResult(InitResponse(0, "init ${context.packageName} success"))
        }
    }
}

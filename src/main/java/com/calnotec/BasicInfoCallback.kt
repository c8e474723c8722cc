/*
 * Receives the profile request's untyped result, casts it to an account-info response, logs its
 * code with traceId and forwards it unchanged.
 */
package com.calnotec

import com.platform.usercenter.account.ams.apis.AcCallback
import com.platform.usercenter.account.ams.apis.beans.AcApiResponse
import com.platform.usercenter.account.ams.ipc.AcAccountInfo
import com.platform.usercenter.common.util.AcLogUtil

class BasicInfoCallback(private val traceId: String, private val callback: (AcApiResponse<AcAccountInfo>) -> Unit) :
    AcCallback<Any?> {
    override fun call(o: Any?) {
        // The cast is unchecked, so the generic type is not verified at runtime.
        val response: AcApiResponse<AcAccountInfo> = o as AcApiResponse<AcAccountInfo>
        AcLogUtil.i(
            "AcGetProfileApi",
            "requestBasicInfo response code: " + response.code + "，traceId: " + traceId
        )
        callback(response)
    }
}

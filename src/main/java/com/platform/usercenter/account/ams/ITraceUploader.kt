/*
 * Hook for trace reporting: init runs once when AcAccountManager receives the uploader, and upload
 * sends events linked under SDK_TRACE_ID.
 */
package com.platform.usercenter.account.ams

import androidx.annotation.Keep

@Keep
interface ITraceUploader {
     fun init(id: String, version: String, secret: String)
     fun upload(category: String, name: String, traceId: String, extra: Map<String, String>)

    companion object {
        /**
         * sdk日志关联id的key
         */
        const val SDK_TRACE_ID = "sdk_trace_id"
    }
}

/*
 * Reports a failed network request as a trace event. The request details, package info and result
 * become a string map with the trace id under ITraceUploader.SDK_TRACE_ID, and the registered
 * uploader receives it with three fixed identifiers.
 */
package com.calnotec

import com.platform.usercenter.account.ams.AcAccountManager
import com.platform.usercenter.account.ams.ITraceUploader
import com.platform.usercenter.common.util.AcLogUtil

/**
 * Uploads a failed network request through the registered ITraceUploader; without one it is only
 * logged.
 */
fun networkErrorTrace(
    bizAppId: String,
    bizAppKey: String,
    methodId: String,
    params: String,
    host: String?,
    pkgName: String,
    pkgVersion: String,
    timeStamp: Long,
    code: Int,
    message: String,
    traceId: String
) {
    val uploader = AcAccountManager.traceUploader
    // With no uploader registered, the event is dropped and only its code, message and trace id
    // are logged.
    if (uploader == null) {
        AcLogUtil.e("TraceHelper", "networkErrorTrace fail! uploader is null, code: $code, message: $message, traceId: $traceId")
        return
    }
    uploader.upload(
        "3012",
        "100",
        "100000",
        hashMapOf(
            "bizAppId" to bizAppId,
            "bizAppKey" to bizAppKey,
            "method_id" to methodId,
            "params" to params,
            "host" to (host ?: ""),
            "pkgName" to pkgName,
            "pkgVersion" to pkgVersion,
            "sdkVersion" to "1.0.4.1",
            "timeStamp" to timeStamp.toString(),
            "code" to code.toString(),
            "message" to message,
            ITraceUploader.SDK_TRACE_ID to traceId
        )
    )
}

/*
 * Collects the traced calls made under one traceId and businessId, each as a map of timing, method
 * and result fields. Every add copies the caller's params, gives the entry the next span id under
 * logParentId, and appends it. toString turns the whole chain into JSON with Gson. Fields marked
 * @Transient are left out of that JSON.
 */
package com.platform.usercenter.account.ams.trace

import androidx.annotation.Keep
import com.calnotec.AcEnvUtil
import com.google.gson.Gson
import com.platform.usercenter.common.util.AcLogUtil

@Keep
class Chain constructor(
    val traceId: String,
    val businessId: String,
    @Transient val logParentId: String = "0"
) {
    /**
     * Entries are kept in the order add was called, and each one is a copy so later changes to the
     * caller's map do not reach it.
     */
    private val list = ArrayList<Map<String, Any?>>()

    val timestamp = System.currentTimeMillis()

    // 终端标记
    private val terminal = TERMINAL_SDK

    @Transient
    var curLogId = 0

    @Transient
    var curLogSpanId: String = ""

    fun add(
        params: Map<String, Any?>,
        startMillis: Long,
        endMillis: Long,
        methodId: String,
        eventId: String?,
        requestBody: String?,
        responseBody: String?,
        isSuccess: Boolean? = null
    ) {
        val map = HashMap(params)
        // curLogId starts at 0 and counts up. With logParentId "0" the spans are "1", "2" and so
        // on, while with parent "3" the first span is "3.1".
        curLogId++
        val logSpanId = if (logParentId == "0") {
            curLogId.toString()
        } else {
            "$logParentId.$curLogId"
        }
        curLogSpanId = logSpanId
        map["logSpanId"] = logSpanId
        map["logParentId"] = logParentId
        map["startMillis"] = startMillis.toString()
        map["endMillis"] = endMillis.toString()
        map["methodId"] = methodId
        eventId?.let { map["eventId"] = it }
        requestBody?.let { map["requestBody"] = it }
        responseBody?.let { map["responseBody"] = it }
        map["appVersion"] = AcEnvUtil.getPkgVersion()
        map["sdkVersion"] = "1.0.4.1"
        // "_result" is written only when isSuccess is given, so a null leaves the outcome out.
        isSuccess?.let {
            map["_result"] = if (isSuccess) RESULT_SUCCESS else RESULT_FAIL
        }
        list.add(map)
    }

    /**
     * A serialization failure is logged and returns an empty string instead of throwing.
     */
    override fun toString(): String = try {
        Gson().toJson(this)
    } catch (e: Throwable) {
        AcLogUtil.e("AcJsonUtils", "toJson error: ${e.message}")
        ""
    }

    private companion object {
        @Deprecated("")
        private const val RESULT_SUCCESS = "SUCCESS"

        @Deprecated("")
        private const val RESULT_FAIL = "FAIL"

        @Deprecated("")
        private const val TERMINAL_SDK = "ACCOUNT_SDK"
    }
}

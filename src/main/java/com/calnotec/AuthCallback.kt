/*
 * Handles an authentication result before passing it on to the caller. The raw code is mapped to a
 * simpler one, and the result is logged and recorded as a trace entry when a chain exists for the
 * traceId. A returned id token is checked and the credentials are cached. One of two follow-up
 * actions may then run, chosen by the mapped code. The callback runs at the end, except when an
 * id-token check fails: the failure then re-enters call with an error response, so the callback
 * runs once, on that error.
 */
package com.calnotec

import com.google.gson.Gson
import com.platform.usercenter.account.ams.AcAccountManager
import com.platform.usercenter.account.ams.ITraceUploader
import com.platform.usercenter.account.ams.apis.AcCallback
import com.platform.usercenter.account.ams.apis.beans.AcApiResponse
import com.platform.usercenter.account.ams.ipc.AuthResponse
import com.platform.usercenter.account.ams.ipc.ResponseEnum
import com.platform.usercenter.common.util.AcLogUtil
import com.platform.usercenter.common.util.AcRequestHelper
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 处理鉴权结果：映射错误码、记录 trace、校验并缓存凭证，然后回调结果
 */
class AuthCallback(
    private val traceId: String,
    private val bizAppId: String,
    private val bizAppKey: String,
    private val callback: (AcApiResponse<AuthResponse>) -> Unit
) : AcCallback<AcApiResponse<AuthResponse>> {

    override fun call(response: AcApiResponse<AuthResponse>) {
        // Shadows the parameter so the mapped response can replace it while the rest of the method
        // reads one variable.
        var response = response
        // Start of the timing window that is written into the chain entry below.
        val startTime = System.currentTimeMillis()

        // mapCode
        val simpleCode = ErrorCodeMapper.mapCode(response.code)
        // A new response is built only when mapping changes the code, and it keeps the original
        // msg and data.
        if (simpleCode != response.code) {
            response = AcApiResponse(simpleCode, response.msg, response.data)
        }

        // 记录日志
        AcLogUtil.i(
            "AcAuthApi", "auth finish. response: " + response.code
                    + ", data is null? " + (response.data == null)
                    + "，traceId: " + traceId
        )
        // A serialization failure is logged and the line below logs an empty string, so the
        // failure never stops result delivery.
        val responseJson = try {
            Gson().toJson(response)
        } catch (e: Throwable) {
            AcLogUtil.e("AcJsonUtils", "toJson error: " + e.message)
            ""
        }
        AcLogUtil.s("AcAuthApi", "auth finish, response " + responseJson)

        // 生成trace
        val chain = ChainManager.getChain(traceId)
        // The chain entry is written only when a chain is registered under this traceId.
        if (chain != null) {
            val code = response.code
            val msg = response.msg
            val baseParams: MutableMap<String, Any> = HashMap()
            baseParams["bizAppId"] = bizAppId
            baseParams["bizAppKey"] = bizAppKey
            baseParams["threadId"] = Thread.currentThread().id
            baseParams["code"] = code
            if (msg != null) {
                baseParams["message"] = msg
            }
            val endTime = System.currentTimeMillis()
            val data = response.data
            // For the tokens and the device id, the trace stores only true or false for whether
            // each is present. The package signature and host go in as they are. Expiry and
            // refresh-advance values are stored as strings, and missing data gives an empty map.
            chain.add(
                baseParams,
                startTime,
                endTime,
                "AcAuthApi_response",
                null,
                null,
                (if (data != null) hashMapOf(
                    "it" to !data.idToken.isNullOrEmpty(),
                    "at" to !data.accessToken.isNullOrEmpty(),
                    "rt" to !data.refreshToken.isNullOrEmpty(),
                    "ps" to data.pkgSign,
                    "dd" to !data.deviceId.isNullOrEmpty(),
                    "ht" to data.host,
                    "rfe" to data.refreshTokenExp.toString(),
                    "rfad" to data.refreshTokenRfAdv.toString(),
                    "ace" to data.accessTokenExp.toString(),
                    "acad" to data.accessTokenRfAdv.toString()
                ) else emptyMap<String, String?>()).toString()
            )
        }

        val authResponse = response.data
        if (authResponse != null) {
            // 1，校验登录凭证
            if (!AcRequestHelper.parseIdToken(authResponse)) {
                // 解析出错
                AcLogUtil.e("AcAuthApi", "it parse error!")
                val idParseError = AcApiResponse<AuthResponse>(
                    ResponseEnum.PARSE_ID_ERROR.code,
                    ResponseEnum.PARSE_ID_ERROR.remark
                )
                // The nested call runs this whole method on the parse error, including mapping,
                // logging and delivery. The return keeps the rejected credentials from being
                // cached or delivered.
                call(idParseError)
                return
            }

            // 2，写一份缓存
            AcRequestHelper.saveAuthResponse(authResponse, bizAppId)
        }

        // trace
        if (simpleCode == ResponseEnum.REMOTE_SERVICE_DEAD.code) {
            // Uses the mapped code, so a raw code that maps to REMOTE_SERVICE_DEAD also triggers
            // this upload.
            val pkgName: String = AcEnvUtil.getPkgName2()
            val pkgVersion: String = AcEnvUtil.getPkgVersion()
            val timeMillis = System.currentTimeMillis()
            // A null message becomes an empty string, so both the log text and the upload map get
            // a non-null value.
            val msg = response.msg ?: ""
            val traceUploader: ITraceUploader? = AcAccountManager.traceUploader
            // Without an uploader, the event is only logged and the response is still delivered.
            if (traceUploader == null) {
                AcLogUtil.e(
                    "TraceHelper",
                    "binderDepthTrace fail! uploader is null, code: " + simpleCode + ", message: " + msg + ", traceId: " + traceId
                )
            } else {
                // The formatter is created for each call. Locale.CHINA decides the month
                // abbreviation in the timestamp.
                val simpleDateFormat = SimpleDateFormat(
                    "dd-MMM-yyyy HH:mm:ss:SSS", Locale.CHINA
                )
                traceUploader.upload(
                    "3012",
                    "100",
                    "100000",
                    hashMapOf(
                        "bizAppId" to bizAppId,
                        "bizAppKey" to bizAppKey,
                        "method_id" to "binder_depth",
                        "pkgName" to pkgName,
                        "pkgVersion" to pkgVersion,
                        "sdkVersion" to "1.0.4.1",
                        "timeStamp" to simpleDateFormat.format(Date(timeMillis)),
                        "code" to simpleCode.toString(),
                        "message" to msg,
                        "sdk_trace_id" to traceId
                    )
                )
                AcLogUtil.i(
                    "TraceHelper",
                    "binderDepthTrace upload, code: " + simpleCode + ", message: " + msg + ", traceId: " + traceId
                )
            }
        } else if (simpleCode == ResponseEnum.NET_AUTH_EXPIRED.code) {
            // 清缓存
            AcRequestHelper.clearCache(
                AcRequestHelper.appContext!!,
                "AuthLocal",
                bizAppId
            )
        }
        // The caller receives the mapped response, not the raw code.
        callback(response)
    }
}

/*
 * Turns the SDK's sign-in account result into an AcAccountToken response for the login, refresh
 * and token requests built by OldAccountClient. When the request finishes, it first re-installs
 * the SDK config saved in client.sdkConfig. It then reports a null result, a failure or a token
 * through the inner callback, while start and loading only log.
 */
package com.calnotec

import com.heytap.usercenter.accountsdk.AccountAgentClient
import com.heytap.usercenter.accountsdk.http.AccountNameTask
import com.heytap.usercenter.accountsdk.model.SignInAccount
import com.platform.usercenter.account.ams.apis.AcCallback
import com.platform.usercenter.account.ams.apis.beans.AcAccountToken
import com.platform.usercenter.account.ams.apis.beans.AcApiResponse
import com.platform.usercenter.account.ams.ipc.ResponseEnum
import com.platform.usercenter.common.util.AcLogUtil

/**
 * Token请求结果的回调处理
 */
class TokenResultCallback internal constructor(
    private val requestName: String,
    private val traceId: String,
    private val client: OldAccountClient,
    private val callback: AcCallback<Any?>
) : AccountNameTask.onReqAccountCallback {
    override fun onReqFinish(o: Any?) {
        val data = o as SignInAccount?
        val sdkConfig = client.sdkConfig
        // The restore happens before any result check, so it also runs when data is null or the
        // token is missing.
        if (sdkConfig != null) {
            AccountAgentClient.get().init(sdkConfig)
        }
        AcLogUtil.s("AcOldAccountClient", "request " + requestName + " finish, data: " + data + "，traceId: " + traceId)
        AcLogUtil.i(
            "AcOldAccountClient", "request " + requestName + " finish, data is null? " + (data == null) + "，traceId: " + traceId
        )
        if (data == null) {
            callback.call(AcApiResponse(ResponseEnum.REMOTE_DATA_NULL.code, ResponseEnum.REMOTE_DATA_NULL.remark, null))
            return
        } else {
            val token = data.token
            // deviceId, message, ssoid and country fall back to empty strings, and the mapped
            // result code is used only for a failure.
            val deviceId = if (data.deviceId != null) data.deviceId else ""
            val resultCode = ErrorCodeMapper.map(data.resultCode.toInt())
            val msg = if (data.resultMsg != null) data.resultMsg else ""
            val userInfo = data.userInfo
            val ssoid = userInfo?.ssoid ?: ""
            val country = userInfo?.country ?: ""
            // A null token alone marks failure. For example, a result with no token is sent as the
            // mapped code and message with null data, even if other fields are filled.
            if (token == null) {
                // 请求失败
                AcLogUtil.e("AcOldAccountClient", "request " + requestName + " fail, code: " + resultCode + ", msg: " + msg + "，traceId: " + traceId)
                callback.call(AcApiResponse(resultCode, msg, null))
                return
            }
            AcLogUtil.i("AcOldAccountClient", "request " + requestName + " success，traceId: " + traceId)
            // The fourth and sixth constructor arguments are always passed as null.
            callback.call(
                AcApiResponse(
                    ResponseEnum.SUCCESS.code,
                    data = AcAccountToken(token, deviceId, ssoid, null, country, null)
                )
            )
        }
    }

    override fun onReqLoading() {
        AcLogUtil.i("AcOldAccountClient", "request " + requestName + " loading..traceId: " + traceId)
    }

    override fun onReqStart() {
        AcLogUtil.i("AcOldAccountClient", "request " + requestName + " start..traceId: " + traceId)
    }
}

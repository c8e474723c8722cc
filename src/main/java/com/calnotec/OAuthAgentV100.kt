/*
 * Runs an OAuth authorization-code request through the account app over IPC. requestAuth refuses
 * when the app is not in the foreground and answers at once with ERROR_JUMP_IN_BACKGROUND;
 * otherwise it sends the appId, appKey, state and scope and returns. onOAuthResponse later checks
 * the returned state against the request and turns the result into an AcOAuthResult. Both paths
 * record a request trace step and then a response step. The response step also removes the chain
 * for traceId, so the request step must come first.
 */
package com.calnotec

import android.content.Context
import com.google.gson.Gson
import com.platform.usercenter.account.ams.apis.AcCallback
import com.platform.usercenter.account.ams.apis.beans.AcApiResponse
import com.platform.usercenter.account.ams.ipc.AuthRequestBean
import com.platform.usercenter.account.ams.ipc.IpcRequest
import com.platform.usercenter.account.ams.ipc.OAuthResponse
import com.platform.usercenter.account.ams.ipc.ResponseEnum
import com.platform.usercenter.account.oauth.beans.AcOAuthRequest
import com.platform.usercenter.account.oauth.beans.AcOAuthResult
import com.platform.usercenter.common.util.AcLogUtil
import com.platform.usercenter.common.util.AcRequestHelper

open class OAuthAgentV100 : OAuthAgent {
    override fun requestAuth(
        traceId: String,
        context: Context,
        request: AcOAuthRequest,
        callback: AcCallback<AcApiResponse<AcOAuthResult>>
    ) {
        val startTime = System.currentTimeMillis()

        val basicInfoModel = AppInfo.getBasicInfo()
        val basicInfoJson = try {
            Gson().toJson(basicInfoModel)
        } catch (e: Throwable) {
            AcLogUtil.e("AcJsonUtils", "toJson error: " + e.message)
            ""
        }

        // The foreground check happens before any IPC, so a caller in the background gets its
        // callback synchronously on this thread.
        val inForeground = AppStateHolder.ForegroundMonitor.instance.isForeground()

        AcLogUtil.i(
            "OAuthAgentV100", "request by basicInfo: " + basicInfoJson
                    + ", isForeground: " + inForeground
                    + ", traceId: " + traceId
        )
        AcLogUtil.s("OAuthAgentV100", "params: " + request.toString())

        if (!inForeground) {
            // Both trace steps are still written here, so the chain is closed and removed even
            // though nothing was sent.
            addRequestTrace(traceId, startTime, request)
            val response: AcApiResponse<AcOAuthResult> =
                AcApiResponse(
                    ResponseEnum.ERROR_JUMP_IN_BACKGROUND.code,
                    ResponseEnum.ERROR_JUMP_IN_BACKGROUND.remark,
                    null
                )
            addResponseTrace(traceId, startTime, request, response)
            callback.call(response)
            return
        }

        val ipcRequest = IpcRequest()
        val requestBean = AuthRequestBean(
            request.appId,
            request.appKey,
            true,
            true,
            request.state,
            request.scope
        )
        ipcRequest.basicInfo = basicInfoJson
        // OAuth 授权请求类型
        ipcRequest.requestType = -1003
        ipcRequest.paramsJson = try {
            Gson().toJson(requestBean)
        } catch (e: Throwable) {
            AcLogUtil.e("AcJsonUtils", "toJson error: " + e.message)
            ""
        }
        ipcRequest.traceId = traceId
        // Recorded before the IPC call so it comes before the response step that onOAuthResponse
        // writes.
        addRequestTrace(traceId, startTime, request)

        AcRequestHelper.requestIpc(
            context, ipcRequest, OAuthResponse::class.java, traceId, true
        ) { response -> onOAuthResponse(request, traceId, callback, response) }
    }

    /**
     * 生成交易链 Trace
     *
     * @param traceId   本次鉴权请求的唯一id
     * @param startTime 本次鉴权的开始时间戳
     */
    fun addRequestTrace(
        traceId: String, startTime: Long, request: AcOAuthRequest?
    ) {
        // A null request is traced as the text "null" because toString is called on a nullable
        // receiver.
        val chain = ChainManager.getChain(traceId)
        chain?.add(
            TraceUtil.buildBaseParams(),
            startTime,
            System.currentTimeMillis(),
            "OAuthAgentV100_request",
            null,
            request.toString(),
            null,
            null
        )
    }

    /**
     * 生成交易链 Trace
     *
     * @param traceId   本次鉴权请求的唯一id
     * @param startTime 本次鉴权的开始时间戳
     */
    fun addResponseTrace(
        traceId: String, startTime: Long, request: AcOAuthRequest, response: AcApiResponse<AcOAuthResult>
    ) {
        val chainManager = ChainManager
        val chain = chainManager.getChain(traceId)
        if (chain != null) {
            val baseParams = TraceUtil.buildResultParams(
                request.appId, request.appKey, response
            )
            chain.add(
                baseParams,
                startTime,
                System.currentTimeMillis(),
                "OAuthAgentV100_response",
                "end",
                null,
                (response.data?.let { mapOf("ac" to it.authCode) } ?: emptyMap()).toString(),
                response.isSuccess()
            )
            // Ends the chain: it is removed after this step, with the flag set when the result is
            // not a success.
            chainManager.removeChain(traceId, !response.isSuccess())
        }
    }

    private fun onOAuthResponse(
        request: AcOAuthRequest,
        traceId: String,
        callback: AcCallback<AcApiResponse<AcOAuthResult>>,
        response: AcApiResponse<OAuthResponse>
    ) {
        // This start time is taken when the answer arrives, so the response step covers only the
        // conversion below.
        val startTime = System.currentTimeMillis()
        val data = response.data
        val finalResponse: AcApiResponse<AcOAuthResult> =
            if (response.isSuccess() && data != null) {
                val responseState = data.state
                // Example: request state "s1" with returned "s1" gives SUCCESS carrying the auth
                // code; a returned "s2" gives OAUTH_STATE_CHANGE_ERROR even though the IPC
                // succeeded.
                if (responseState != request.state) {
                    // 接口回调中state和传参中的state不一致
                    AcApiResponse(
                        ResponseEnum.OAUTH_STATE_CHANGE_ERROR.code,
                        ResponseEnum.OAUTH_STATE_CHANGE_ERROR.remark,
                        null
                    )
                } else {
                    AcApiResponse(
                        ResponseEnum.SUCCESS.code, null, AcOAuthResult(data.authCode)
                    )
                }
            } else {
                // failure
                AcApiResponse(response.code, response.msg, null)
            }

        addResponseTrace(traceId, startTime, request, finalResponse)
        callback.call(finalResponse)
    }
}

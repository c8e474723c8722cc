/*
 * Serves auth state for an app id from the "AuthLocal" cache, starts a fresh auth over IPC whose
 * answer AuthCallback validates and caches, and clears that cache.
 */
package com.calnotec

import android.content.Context
import com.platform.usercenter.account.ams.apis.beans.AcApiResponse
import com.platform.usercenter.account.ams.ipc.AuthResponse
import com.platform.usercenter.account.ams.ipc.IpcRequest
import com.platform.usercenter.account.ams.ipc.ResponseEnum
import com.platform.usercenter.common.util.AcLogUtil
import com.platform.usercenter.common.util.AcRequestHelper
import json.JsonUtil

/**
 * 读取本地缓存的鉴权结果，无缓存时返回未鉴权
 */
class AuthLocalFetcher {
    /**
     * Never returns null: cached data becomes a SUCCESS response, and a cache miss becomes
     * ERROR_NOT_AUTH with no data.
     */
    fun getLocalAuthResponse(appId: String): AcApiResponse<AuthResponse> {
        val handler = AcRequestHelper
        val authResponse =
            handler.loadCache<AuthResponse>("AuthLocal", appId, AuthResponse::class.java) // 本地缓存

        AcLogUtil.i("AcAuthApi", "getLocalAuthResponse cache is null ? " + (authResponse == null))
        var response =
            if (authResponse == null) null else AcApiResponse<AuthResponse>(ResponseEnum.SUCCESS
                .code, data = authResponse)
        if (response == null) {
            response = AcApiResponse(ResponseEnum.ERROR_NOT_AUTH.code, ResponseEnum.ERROR_NOT_AUTH.remark)
        }
        return response
    }

    /**
     * Asks the account app to sign in for appId (showing its page when isShowPage and needed);
     * AuthCallback checks and caches the answer before callback gets it.
     */
    fun loginAc(
        context: Context,
        traceId: String,
        appId: String,
        appKey: String,
        isShowPage: Boolean,
        callback: (AcApiResponse<AuthResponse>) -> Unit
    ) {
        val request = IpcRequest()
        // REQUEST_AUTH marks this as an auth request; traceId ties the IPC call to the chain that
        // AuthCallback writes to.
        request.requestType = AcRequestHelper.REQUEST_AUTH
        request.basicInfo = JsonUtil.toJson(AcEnvUtil.getBasicInfo())
        // The account side receives appId, appKey and isShowPage as one JSON object, and
        // isShowPage is also passed to requestIpc itself.
        request.paramsJson = JsonUtil.toJson(mapOf("appId" to appId, "appKey" to appKey, "isShowPage" to isShowPage))
        request.traceId = traceId
        val authCallback = AuthCallback(traceId, appId, appKey, callback)
        AcRequestHelper.requestIpc(context, request, AuthResponse::class.java, traceId, isShowPage) {
            authCallback.call(it)
        }
    }

    fun clearAll(appId: String) {
        // Before AcRequestHelper.appContext is set, this returns without clearing anything.
        val context = AcRequestHelper.appContext ?: return
        AcRequestHelper.clearCache(context, "AuthLocal", appId)
    }
}

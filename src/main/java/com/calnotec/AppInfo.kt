/*
 * Requests the account's basic profile from the account center over IPC. It fills a profile-type
 * IpcRequest with the environment's basic info and the appId as JSON, tags it with the trace id,
 * and passes the IPC result to a BasicInfoCallback wrapping the caller's callback.
 */
package com.calnotec

import com.platform.usercenter.account.ams.apis.beans.AcApiResponse
import com.platform.usercenter.account.ams.ipc.AcAccountInfo
import com.platform.usercenter.account.ams.ipc.IpcRequest
import com.platform.usercenter.common.util.AcLogUtil
import com.platform.usercenter.common.util.AcRequestHelper
import json.JsonUtil

/**
 * 从账号中心获取账号基本信息
 */
class AppInfo {
    fun getAccountInfo(appId: String, traceId: String, callback: (AcApiResponse<AcAccountInfo>) -> Unit) {
        AcLogUtil.i("AcGetProfileApi", "requestBasicInfo appId: $appId, traceId: $traceId")
        val request = IpcRequest()
        request.requestType = AcRequestHelper.REQUEST_PROFILE
        request.basicInfo = JsonUtil.toJson(AcEnvUtil.getBasicInfo())
        request.paramsJson = JsonUtil.toJson(mapOf("appId" to appId))
        request.traceId = traceId
        val infoCallback = BasicInfoCallback(traceId, callback)
        AcRequestHelper.requestIpc(null, request, AcAccountInfo::class.java, traceId, false) {
            infoCallback.call(it)
        }
    }
}

/*
 * Mutable request read by AcRequestHelper.requestIpcSync, which sends requestType, basicInfo and
 * paramsJson and logs traceId.
 */
package com.platform.usercenter.account.ams.ipc

import androidx.annotation.Keep

/**
 * 发往账号中心的跨进程请求
 */
@Keep
class IpcRequest {
    var requestType: Int = 0
    var basicInfo: String? = null
    var paramsJson: String? = null
    var traceId: String? = null
}

/*
 * Logs the outcome of a token refresh, meaning the response code and whether data came back, and
 * does not pass the response on.
 */
package com.calnotec

import com.platform.usercenter.account.ams.apis.AcCallback
import com.platform.usercenter.account.ams.apis.beans.AcApiResponse
import com.platform.usercenter.common.util.AcLogUtil

/**
 * 用于监听刷新token的callback回调
 */
class RefreshOldTokenCallback : AcCallback<Any?> {
    override fun call(response: Any?) {
        (response as AcApiResponse<*>).run {
            AcLogUtil.i(
                "AcRefreshTokenApi",
                "refreshOldToken response code: $code, data is null? ${data == null}"
            )
        }
    }
}

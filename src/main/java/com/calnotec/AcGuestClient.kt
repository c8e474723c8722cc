/*
 * Implements the account client interface by refusing every request with the ERROR_GUEST_MODE code
 * and remark. No account service, token store or login screen is reached. Callback methods invoke
 * their callback directly on the calling thread before they return. Synchronous methods return the
 * same error response, so callers always get the failure path at once. No state is kept between
 * calls, so the methods can be called in any order.
 */
package com.calnotec

import android.content.Context

import com.platform.usercenter.account.ams.apis.AcCallback
import com.platform.usercenter.account.ams.apis.beans.AcAccountToken
import com.platform.usercenter.account.ams.apis.beans.AcApiResponse
import com.platform.usercenter.account.ams.clients.IAcAccountClient
import com.platform.usercenter.account.ams.ipc.AcAccountInfo
import com.platform.usercenter.account.ams.ipc.ResponseEnum
import com.platform.usercenter.common.util.AcLogUtil

class AcGuestClient : IAcAccountClient {

    override fun getAccountInfo(callback: AcCallback<AcApiResponse<AcAccountInfo>>) {
        AcLogUtil.i("AcGuestClient", "getAccountInfo")
        // The response is built from the code and remark alone, with no account data supplied, so
        // callers must branch on the code before reading anything else.
        callback.call(AcApiResponse(ResponseEnum.ERROR_GUEST_MODE.code, ResponseEnum.ERROR_GUEST_MODE.remark))
    }

    override fun getAccountToken(): AcApiResponse<AcAccountToken> {
        AcLogUtil.i("AcGuestClient", "getAccountToken")
        return AcApiResponse(ResponseEnum.ERROR_GUEST_MODE.code, ResponseEnum.ERROR_GUEST_MODE.remark)
    }

    override fun getId(): AcApiResponse<String> {
        AcLogUtil.i("AcGuestClient", "getId")
        return AcApiResponse(ResponseEnum.ERROR_GUEST_MODE.code, ResponseEnum.ERROR_GUEST_MODE.remark)
    }

    override fun isTokenExist(): Boolean {
        AcLogUtil.i("AcGuestClient", "isTokenExist")
        // Always false, which matches getAccountToken and getId returning the guest-mode error
        // instead of a value.
        return false
    }

    override fun login(
        context: Context,
        showUi: Boolean,
        callback: AcCallback<AcApiResponse<AcAccountToken>>
    ) {
        AcLogUtil.i("AcGuestClient", "login")
        // context and showUi are ignored: no login UI is shown, and the callback gets the
        // guest-mode error before login returns.
        callback.call(AcApiResponse(ResponseEnum.ERROR_GUEST_MODE.code, ResponseEnum.ERROR_GUEST_MODE.remark))
    }

    override fun getH5Token(callback: AcCallback<AcApiResponse<AcAccountToken>>) {
        AcLogUtil.i("AcGuestClient", "getH5Token")
        callback.call(AcApiResponse(ResponseEnum.ERROR_GUEST_MODE.code, ResponseEnum.ERROR_GUEST_MODE.remark))
    }

    override fun getSdkToken(callback: AcCallback<AcApiResponse<AcAccountToken>>) {
        AcLogUtil.i("AcGuestClient", "getSdkToken")
        callback.call(AcApiResponse(ResponseEnum.ERROR_GUEST_MODE.code, ResponseEnum.ERROR_GUEST_MODE.remark))
    }

    override fun switchEnv(enc: Int, overseaOp: Boolean?): Boolean {
        // Unlike the other members, this neither logs nor changes any network or SDK setting. Both
        // arguments are ignored.
        return false
    }

    override fun getAccountTokenAsync(callback: AcCallback<AcApiResponse<AcAccountToken>>) {
        AcLogUtil.i("AcGuestClient", "getAccountTokenAsync")
        // This is the synchronous getAccountToken error, only delivered through the callback
        // instead of as a return value.
        callback.call(AcApiResponse(ResponseEnum.ERROR_GUEST_MODE.code, ResponseEnum.ERROR_GUEST_MODE.remark))
    }

    override fun refreshToken(callback: AcCallback<AcApiResponse<AcAccountToken>>) {
        AcLogUtil.i("AcGuestClient", "refreshToken")
        // Refreshing fails the same way each time, so a caller that retries refreshToken keeps
        // receiving the guest-mode error.
        callback.call(AcApiResponse(ResponseEnum.ERROR_GUEST_MODE.code, ResponseEnum.ERROR_GUEST_MODE.remark))
    }

}

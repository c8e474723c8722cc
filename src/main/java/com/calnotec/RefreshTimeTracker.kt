/*
 * Starts a token refresh for one app. It reads the locally cached auth data, builds a refresh
 * request with environment info from AcEnvUtil and sends it through a Retrofit service. The
 * response passes through RefreshTokenCallback, which converts it, and then
 * RefreshResponseHandler, which saves the result and writes the refresh time back into this
 * tracker's lastRefreshTimes.
 */
package com.calnotec

import com.platform.usercenter.account.ams.AcAccountManager
import com.platform.usercenter.account.ams.apis.beans.AcApiResponse
import com.platform.usercenter.account.ams.apis.beans.AcRefreshTokenResponse
import com.platform.usercenter.account.ams.apis.beans.RefreshTokenRequest
import com.platform.usercenter.account.ams.ipc.AuthResponse
import com.platform.usercenter.account.ams.ipc.ResponseEnum
import com.platform.usercenter.common.net.AcNetworkManager
import com.platform.usercenter.common.util.AcLogUtil
import com.platform.usercenter.common.util.AcRequestHelper
import java.util.concurrent.ConcurrentHashMap

class RefreshTimeTracker {
    /**
     * Epoch milliseconds, per appId, of the last refresh that returned data. It is a concurrent
     * map written by RefreshResponseHandler.
     */
    val lastRefreshTimes = ConcurrentHashMap<String, Long>()
    val helper: AuthLocalFetcher by lazy { AuthLocalFetcher() }

    /**
     * Refreshes the cached tokens of appId at the account server; without a cache the answer is
     * ERROR_NOT_AUTH. isOld also refreshes the old account library's token.
     */
    fun lastRefreshToken(
        appId: String,
        appKey: String,
        traceId: String,
        isOld: Boolean,
        callback: (AcApiResponse<AuthResponse>) -> Unit
    ) {
        val cache = helper.getLocalAuthResponse(appId).data
        if (cache == null) {
            AcLogUtil.e("AcRefreshTokenApi", "refreshToken no cache, traceId: $traceId")
            callback(AcApiResponse(ResponseEnum.ERROR_NOT_AUTH.code, ResponseEnum.ERROR_NOT_AUTH.remark))
            return
        }
        // Throws if AcRequestHelper.appContext has not been set.
        val context = AcRequestHelper.appContext!!
        val request = RefreshTokenRequest(
            appId, cache.accessToken, cache.refreshToken,
            AcEnvUtil.getEnvInfo(context, appId, appKey, cache.pkgSign, cache.deviceId)
        )
        val handler = RefreshResponseHandler(traceId, appId, this, callback)
        val responseCallback = RefreshTokenCallback(
            ChainManager.getChain(traceId), appId, appKey, cache, traceId, handler, request
        )
        // Errors thrown while creating the service or starting the call go into the same callback
        // chain as an ERROR_UNKNOWN_INNER_ERROR response, so the caller is still answered.
        try {
            val service = AcRequestHelper.createService(
                AcNetworkManager.instance.getBaseUrl(appId), RefreshTokenApi::class.java
            )
            AcRequestHelper.execute(service.refreshToken("1.0.4.1", request)) { response: AcApiResponse<AcRefreshTokenResponse> ->
                responseCallback(response)
            }
        } catch (t: Throwable) {
            AcLogUtil.e("AcRefreshTokenApi", "refreshToken error: $t, traceId: $traceId")
            responseCallback(AcApiResponse(ResponseEnum.ERROR_UNKNOWN_INNER_ERROR.code, t.message))
        }
        // The old-library refresh is started after the new request, whatever that request's
        // result.
        if (isOld) {
            AcAccountManager.refreshOldToken(RefreshOldTokenCallback())
        }
    }
}

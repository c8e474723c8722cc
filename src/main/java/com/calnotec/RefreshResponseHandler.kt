/*
 * Final step of a token refresh: logs the outcome, stores any returned auth data for appId and
 * records the refresh time in the shared tracker. It then hands the response to the caller's
 * callback.
 */
package com.calnotec

import com.platform.usercenter.account.ams.apis.beans.AcApiResponse
import com.platform.usercenter.account.ams.ipc.AuthResponse
import com.platform.usercenter.common.util.AcLogUtil
import com.platform.usercenter.common.util.AcRequestHelper

class RefreshResponseHandler(
    private val traceId: String,
    private val appId: String,
    private val tracker: RefreshTimeTracker,
    private val callback: (AcApiResponse<AuthResponse>) -> Unit
) : (AcApiResponse<AuthResponse>) -> Unit {
    override fun invoke(newAuthResponse: AcApiResponse<AuthResponse>) {
        AcLogUtil.i(
            "AcRefreshTokenApi",
            "refreshToken response code: ${newAuthResponse.code}" +
                    ", data is null? ${newAuthResponse.data == null}, traceId: $traceId"
        )
        newAuthResponse.data?.let { authCacheResponse ->
            AcRequestHelper.saveAuthResponse(authCacheResponse, appId)
            // The time is recorded only when data is present, so a failed refresh leaves the
            // previous timestamp in lastRefreshTimes.
            tracker.lastRefreshTimes[appId] = System.currentTimeMillis()
        }
        // Runs for both success and failure, always after the save.
        callback.invoke(newAuthResponse)
    }
}

/*
 * Declares a Retrofit call that POSTs a RefreshTokenRequest to api/token/refresh, with the SDK
 * version in the X-ID-SDK-VERSION header.
 */
package com.calnotec

import com.oplus.modularkit.request.netrequest.annotation.NoDynamicHost
import com.oplus.modularkit.request.netrequest.uc.CoreResponse
import com.platform.usercenter.account.ams.apis.beans.AcRefreshTokenResponse
import com.platform.usercenter.account.ams.apis.beans.RefreshTokenRequest
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST

interface RefreshTokenApi {
    @NoDynamicHost
    @POST("api/token/refresh")
    fun refreshToken(
        @Header("X-ID-SDK-VERSION") sdkVersion: String,
        @Body body: RefreshTokenRequest
    ): Call<CoreResponse<AcRefreshTokenResponse>>
}

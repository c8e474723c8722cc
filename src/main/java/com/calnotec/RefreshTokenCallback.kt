/*
 * Handles the result of a token refresh call by logging it, adding a trace entry to the optional
 * chain, and turning it into an AuthResponse result for the caller's callback. On success with
 * data, fresh tokens are merged with fields kept from authCache, or authCache itself is returned
 * when the response carries no v3TokenResp. On any other outcome, the caller gets the server code
 * and message first, and then a network error trace is uploaded.
 */
package com.calnotec

import com.platform.usercenter.account.ams.apis.beans.AcApiResponse
import com.platform.usercenter.account.ams.apis.beans.AcRefreshTokenResponse
import com.platform.usercenter.account.ams.apis.beans.RefreshTokenRequest
import com.platform.usercenter.account.ams.ipc.AuthResponse
import com.platform.usercenter.account.ams.ipc.ResponseEnum
import com.platform.usercenter.account.ams.trace.Chain
import com.platform.usercenter.common.util.AcLogUtil
import json.JsonUtil

class RefreshTokenCallback(
    private val chain: Chain?,
    private val appId: String,
    private val appKey: String,
    private val authCache: AuthResponse,
    private val traceId: String,
    private val callback: (AcApiResponse<AuthResponse>) -> Unit,
    private val request: RefreshTokenRequest
) : (AcApiResponse<AcRefreshTokenResponse>) -> Unit {

    override fun invoke(originResponse: AcApiResponse<AcRefreshTokenResponse>) {
        // The full serialized response goes only to the s-level log; the i-level log below records
        // just the code and whether data is null.
        val dataString = JsonUtil.toJson(originResponse)
        AcLogUtil.s("AcRefreshTokenApi", "refresh token response $dataString")
        AcLogUtil.i(
            "AcRefreshTokenApi",
            "refresh token response, code ${originResponse.code}, data is null? ${originResponse.data == null}"
        )

        // The last argument records only whether each token is non-empty, never the token values.
        // For example, "{it=true, at=true, rt=false}" is recorded, or "{token=empty}" when data
        // has no v3TokenResp, or "{}" when data is null.
        chain?.add(
            mutableMapOf<String, Any>(
                "bizAppId" to appId,
                "bizAppKey" to appKey,
                "threadId" to Thread.currentThread().id,
                "code" to originResponse.code
            ).apply {
                // The message key is added only when msg is non-null, so the map stays valid for
                // Any values.
                originResponse.msg?.let {
                    put("message", it)
                }
            },
            System.currentTimeMillis(),
            System.currentTimeMillis(),
            "AcRefreshTokenApi_response",
            null,
            null,
            (originResponse.data?.let { data ->
                data.v3TokenResp?.let { resp ->
                    mapOf(
                        "it" to !resp.idToken.isNullOrEmpty(),
                        "at" to !resp.accessToken.isNullOrEmpty(),
                        "rt" to !resp.refreshToken.isNullOrEmpty()
                    )
                } ?: mapOf("token" to "empty")
            } ?: emptyMap()).toString()
        )

        // A success code with null data falls through to the error branch.
        if (originResponse.isSuccess() && originResponse.data != null) {
            AcLogUtil.i("AcRefreshTokenApi", "refresh token success")
            val data: AuthResponse = originResponse.data.v3TokenResp?.let {
                AcLogUtil.i("AcRefreshTokenApi", "Refresh token finish")
                // Only idToken falls back to the cached value. Access and refresh tokens, their
                // expiries and refresh-advance values come from the response as-is, even when
                // null. pkgSign, deviceId and host always come from the cache.
                AuthResponse(
                    it.idToken ?: authCache.idToken, it.accessToken, it.refreshToken, authCache.pkgSign,
                    authCache.deviceId, authCache.host, it.accessTokenExp, it.refreshTokenExp,
                    it.accessTokenRfAdv, it.refreshTokenRfAdv
                ).apply {
                    // These fields are not constructor parameters, so they are copied from the
                    // cache after construction.
                    id = authCache.id
                    brand = authCache.brand
                    country = authCache.country
                    idc = authCache.idc
                }
            } ?: authCache.also {
                // 这里直接用本地的，不用服务端返回的data
                AcLogUtil.i("AcRefreshTokenApi", "Refresh token finish: Tokens are not expired! traceId: $traceId")
            }
            // The caller always sees ResponseEnum.SUCCESS here, whatever success code the server
            // sent.
            callback.invoke(
                AcApiResponse<AuthResponse>(
                    ResponseEnum.SUCCESS.code,
                    data = data
                )
            )
        } else {
            AcLogUtil.e("AcRefreshTokenApi", "refresh token error")
            // The server's code and msg are passed through unchanged.
            callback.invoke(AcApiResponse<AuthResponse>(originResponse.code, originResponse.msg))

            // 上传网络错误埋点
            val tokenBean = RefreshTraceBean(authCache.accessToken, authCache.refreshToken,
                authCache.pkgSign, authCache.deviceId)
            val params = JsonUtil.toJson(tokenBean)
            val basic = AcEnvUtil.getBasicInfo()
            // A null msg is reported as "none", and the timestamp comes from the original request.
            networkErrorTrace(
                bizAppId = appId,
                bizAppKey = appKey,
                methodId = "refreshApi",
                params = params,
                host = authCache.host,
                pkgName = basic.pkgName,
                pkgVersion = basic.pkgVersion,
                timeStamp = request.timestamp,
                code = originResponse.code,
                message = originResponse.msg ?: "none",
                traceId = traceId
            )
        }
    }
}

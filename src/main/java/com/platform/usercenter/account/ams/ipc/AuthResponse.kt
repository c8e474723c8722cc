/*
 * Tokens and device data of an authorisation, as a plain class without data-class equals or copy.
 * The body fields are set after construction; id, for example, is set by
 * AcRequestHelper.parseIdToken.
 */
package com.platform.usercenter.account.ams.ipc

import androidx.annotation.Keep

/**
 * 账号中心鉴权结果，按 appId 缓存在 "AuthLocal" 中。exp 为毫秒时间戳，rfAdv 为提前刷新的秒数。
 */
@Keep
class AuthResponse(
    val idToken: String,
    val accessToken: String,
    val refreshToken: String,
    val pkgSign: String,
    val deviceId: String,
    val host: String?,
    val accessTokenExp: Long?,
    val refreshTokenExp: Long?,
    val accessTokenRfAdv: Long?,
    val refreshTokenRfAdv: Long?
) {
    var id: String? = null
    var brand: String? = null
    var country: String? = null
    var idc: String? = null
}

package com.platform.usercenter.account.ams.apis.beans

import androidx.annotation.Keep

/**
 * 刷新接口返回的新 token
 */
@Keep
data class AcTokenBean(
    val idToken: String?,
    val accessToken: String,
    val refreshToken: String,
    val accessTokenExp: Long?,
    val refreshTokenExp: Long?,
    val accessTokenRfAdv: Long?,
    val refreshTokenRfAdv: Long?
)

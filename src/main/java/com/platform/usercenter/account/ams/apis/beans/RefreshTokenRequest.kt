/*
 * Body of a token refresh request; timestamp defaults to the current time in milliseconds when the
 * object is built.
 */
package com.platform.usercenter.account.ams.apis.beans

import androidx.annotation.Keep

@Keep
data class RefreshTokenRequest(
    val appId: String,
    val accessToken: String,
    val refreshToken: String,
    val envInfo: String,
    val timestamp: Long = System.currentTimeMillis()
)

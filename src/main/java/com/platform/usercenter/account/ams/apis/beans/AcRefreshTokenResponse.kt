/*
 * Wrapper for a token refresh result whose AcTokenBean may be null.
 */
package com.platform.usercenter.account.ams.apis.beans

import androidx.annotation.Keep

@Keep
data class AcRefreshTokenResponse(val v3TokenResp: AcTokenBean?)

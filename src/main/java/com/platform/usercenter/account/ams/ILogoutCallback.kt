/*
 * Listener with a single method, run when the account logs out.
 */
package com.platform.usercenter.account.ams

import androidx.annotation.Keep

/**
 * 账号登出回调，通过 AcAccountManager.registerLogoutCallback 注册
 */
@Keep
interface ILogoutCallback {
    fun onLogout()
}

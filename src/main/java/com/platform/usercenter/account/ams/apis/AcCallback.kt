package com.platform.usercenter.account.ams.apis

import androidx.annotation.Keep

/**
 * SDK 结果回调。A fun interface, so a lambda or a method reference can stand in for call.
 */
@Keep
fun interface AcCallback<in T> {
    fun call(response: T)
}

/*
 * Immutable description of the calling app's environment: credentials, package, signature, device
 * id and cache.
 */
package com.platform.usercenter.account.ams.apis.beans

import androidx.annotation.Keep

@Keep
data class AcEnvInfo(
    val appId: String,
    val appKey: String,
    val pkgName: String,
    val pkgSign: String,
    val deviceId: String,
    val cache: String
)

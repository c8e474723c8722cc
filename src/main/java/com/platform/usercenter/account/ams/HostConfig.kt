/*
 * Immutable holder that pairs a host app's id with its key.
 */
package com.platform.usercenter.account.ams

import androidx.annotation.Keep

@Keep
data class HostConfig(val hostAppId: String, val hostAppKey: String)

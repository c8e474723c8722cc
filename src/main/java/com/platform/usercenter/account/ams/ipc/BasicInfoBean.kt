/*
 * Immutable holder of a package name, package version and SDK version.
 */
package com.platform.usercenter.account.ams.ipc

import androidx.annotation.Keep

@Keep
data class BasicInfoBean(val pkgName: String, val pkgVersion: String, val sdkVersion: String)

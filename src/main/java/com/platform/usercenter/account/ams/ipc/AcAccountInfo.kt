/*
 * Account profile. Only the four constructor fields take part in the data-class equals, hashCode,
 * toString and copy; the mutable body properties do not.
 */
package com.platform.usercenter.account.ams.ipc

import androidx.annotation.Keep

/**
 * 账号基本信息，ssoid 为用户 id
 */
@Keep
data class AcAccountInfo(
    val avatarUrl: String,
    val userName: String,
    val accountName: String,
    val ssoid: String
) {
    var sex: String? = null
    var classifyByAge: String? = null
    var status: String? = null
    var maskedMobile: String? = null
    var maskedEmail: String? = null
    var country: String? = null
    var nameHasModified: Boolean = false
    var registerTime: Long? = null
}

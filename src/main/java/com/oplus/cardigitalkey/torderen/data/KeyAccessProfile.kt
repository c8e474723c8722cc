package com.oplus.cardigitalkey.torderen.data

import androidx.annotation.Keep

/**
 * 车钥匙角色
 */
@Keep
data class KeyAccessProfile(
    val name: String,
    val description: String,
    val keyPrivilege: String
)

package com.oplus.cardigitalkey.torderen.data

import androidx.annotation.Keep

/**
 * 车钥匙状态
 */
@Keep
data class CarKeyStatus(
    val keyId: String,
    val keyName: String,
    val status: String,
    val vehicleSupportType: String,
    val activated: Int,
    val rkeSupport: Boolean,
    val customData: String? = null
)

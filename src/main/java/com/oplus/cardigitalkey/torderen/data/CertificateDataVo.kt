package com.oplus.cardigitalkey.torderen.data

import androidx.annotation.Keep

/**
 * 车钥匙证书
 */
@Keep
data class CertificateDataVo(
    val certificateHex: String,
    val certificateName: String,
    val type: Int,
)

/*
 * One shared key: its identity, device type, certificate, validity dates and integer status.
 */
package com.oplus.cardigitalkey.torderen.data

import androidx.annotation.Keep

@Keep
data class SharedKey(
    val keyId: String,
    val friendlyName: String,
    val deviceType: DeviceType,
    val sharedDkCert: String,
    val startDate: String,
    val endDate: String,
    val keyStatus: Int,
)

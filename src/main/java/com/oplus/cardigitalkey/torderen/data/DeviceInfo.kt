/*
 * Device description record; @Keep keeps its names through code shrinking.
 */
package com.oplus.cardigitalkey.torderen.data

import androidx.annotation.Keep

@Keep
data class DeviceInfo(
    val deviceModel: String,
    val deviceBrand: String,
    val deviceType: String
)

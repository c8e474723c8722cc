/*
 * Pushed vehicle status with its update time; counter and requestTimestamp default to null when
 * absent.
 */
package com.oplus.cardigitalkey.torderen.remote

import androidx.annotation.Keep

@Keep
data class PushVehicleStatusDataInfo(
    val vehicleStatus: VehicleStatus,
    val updateTime: String,
    val counter: Int? = null,
    val requestTimestamp: String? = null
)

/*
 * Pairs a version number with a list of control function statuses.
 */
package com.oplus.cardigitalkey.torderen.remote

import androidx.annotation.Keep

@Keep
data class VehicleStatus(
    val version: Int,
    val vehicleStatusList: List<ControlFunctionStatus>,
)

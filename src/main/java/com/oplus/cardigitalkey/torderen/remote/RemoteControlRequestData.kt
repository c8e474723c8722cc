/*
 * Request body that pairs vehicle status with extra info for JSON.
 */
package com.oplus.cardigitalkey.torderen.remote

import androidx.annotation.Keep

@Keep
internal data class RemoteControlRequestData(
    val vehicleStatus: VehicleStatus,
    val extra: ExtraInfo,
)

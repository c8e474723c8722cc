/*
 * Wraps a single non-null VehicleProfile returned in a vehicle profile response.
 */
package com.oplus.cardigitalkey.dkf.task.net.torderen.response

import com.oplus.cardigitalkey.torderen.data.VehicleProfile

data class GetVehicleProfileResponse(
    val vehicleProfile: VehicleProfile
)

/*
 * Sync payload with key id, status, vehicle profile, shared keys and proprietary data.
 */
package com.oplus.cardigitalkey.dkf.task.net.torderen.response

import androidx.annotation.Keep
import com.oplus.cardigitalkey.torderen.data.SharedKey
import com.oplus.cardigitalkey.torderen.data.VehicleProfile

/**
 * Every field is nullable, so callers must handle any value missing from the payload.
 */
@Keep
data class GetSyncKeyInfoResponse(
    val keyId: String?,
    val keyStatus: Int?,
    val vehicleProfile: VehicleProfile?,
    val sharedKeys: List<SharedKey>?,
    val vehicleProprietaryData: String?
)

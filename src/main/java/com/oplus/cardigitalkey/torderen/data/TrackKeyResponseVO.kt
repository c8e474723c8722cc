/*
 * Pairs an optional vehicle profile with its shared keys and optional proprietary data, and
 * compares instances field by field.
 */
package com.oplus.cardigitalkey.torderen.data

import androidx.annotation.Keep

@Keep
data class TrackKeyResponseVO(
    val vehicleProfile: VehicleProfile?,
    val sharedKeys: List<SharedKey>,
    val vehicleProprietaryData: String?
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as TrackKeyResponseVO

        if (vehicleProfile != other.vehicleProfile) return false
        if (sharedKeys != other.sharedKeys) return false
        // contentEquals compares the two strings character by character and counts two nulls as
        // equal.
        if (!vehicleProprietaryData.contentEquals(other.vehicleProprietaryData)) return false

        return true
    }
}

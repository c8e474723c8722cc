/*
 * Immutable record of one vehicle model's key features, share limit and card image reference; only
 * remoteFunctions may be null.
 */
package com.oplus.cardigitalkey.torderen.data

import androidx.annotation.Keep

@Keep
data class VehicleProfile(
    val vehicleModel: String,
    val rkeFunctions: List<RkeFunction>,
    val remoteFunctions: List<RemoteFunction>?,
    val keyAccessProfiles: List<KeyAccessProfile>,
    val shareLimit: Int,
    val passiveEntries: List<PassiveEntry>,
    val cardImgResId: String
)

/*
 * Pushed status for a key, with optional counter and status data strings.
 */
package com.oplus.cardigitalkey.torderen.remote

import androidx.annotation.Keep

@Keep
data class RemotePushVehicleStatusInfo(
    val keyId: String,
    val counter: Int?,
    val version: Int,
    val remoteStatusData: String?,
    val remoteLatestStatusData: String?)

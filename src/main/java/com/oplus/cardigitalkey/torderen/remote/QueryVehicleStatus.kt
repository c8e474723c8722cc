/*
 * Carries the time of a vehicle status query as a Long.
 */
package com.oplus.cardigitalkey.torderen.remote

import androidx.annotation.Keep

@Keep
data class QueryVehicleStatus(
    val queryTimestamp: Long
)

/*
 * Pairs a required counter with a required timestamp string.
 */
package com.oplus.cardigitalkey.torderen.remote

import androidx.annotation.Keep

@Keep
data class ExtraInfo(
    val counter: Int,
    val timestamp: String,
)

/*
 * Error details with a required vehicle code and optional messages.
 */
package com.oplus.cardigitalkey.torderen.remote

import androidx.annotation.Keep

@Keep
internal data class RemoteError(
    val vehicleCode: String,
    val msg: String?,
    val vehicleMsg: String?
)

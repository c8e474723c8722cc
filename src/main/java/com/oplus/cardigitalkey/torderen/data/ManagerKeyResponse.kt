/*
 * Wraps a list of SharedKey records in one response object.
 */
package com.oplus.cardigitalkey.torderen.data

import androidx.annotation.Keep

@Keep
data class ManagerKeyResponse(
    val sharedKeys: List<SharedKey>
)

/*
 * Describes one remote function; only functionName must be non-null.
 */
package com.oplus.cardigitalkey.torderen.data

import androidx.annotation.Keep

@Keep
data class RemoteFunction(
    val name: String?,
    val description: String?,
    val functionName: String,
    val controllable: Boolean?,
)

/*
 * Groups the named actions that belong to one function, identified by functionId.
 */
package com.oplus.cardigitalkey.torderen.data

import androidx.annotation.Keep

@Keep
data class RkeFunction(
    val name: String,
    val description: String,
    val functionId: String,
    val rkeActions: List<RkeAction>,
)

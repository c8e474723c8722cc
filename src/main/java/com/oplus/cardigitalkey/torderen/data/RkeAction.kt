/*
 * One named remote keyless action, identified by actionId; every field is required.
 */
package com.oplus.cardigitalkey.torderen.data

import androidx.annotation.Keep

@Keep
data class RkeAction(
    val name: String,
    val description: String,
    val actionId: String,
)

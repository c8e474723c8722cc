/*
 * Holds a single passive-entry name string, kept by @Keep for reflection.
 */
package com.oplus.cardigitalkey.torderen.data

import androidx.annotation.Keep

@Keep
data class PassiveEntry(
    val name: String,
)

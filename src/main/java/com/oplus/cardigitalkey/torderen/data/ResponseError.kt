/*
 * Carries an error code and message, both required non-null strings.
 */
package com.oplus.cardigitalkey.torderen.data

import androidx.annotation.Keep

@Keep
data class ResponseError(
    val code: String,
    val msg: String,
)

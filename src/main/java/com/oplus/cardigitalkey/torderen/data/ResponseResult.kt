/*
 * Generic result wrapper holding a success flag plus an optional payload or error.
 */
package com.oplus.cardigitalkey.torderen.data

import androidx.annotation.Keep

@Keep
data class ResponseResult<R>(
    val success: Boolean,
    val data: R? = null,
    val error: ResponseError? = null,
)

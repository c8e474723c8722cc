/*
 * Generic response envelope holding a status code, an optional message, an optional typed payload
 * and a trace id.
 */
package com.oplus.cardigitalkey.dkf.task.net.torderen.response

import androidx.annotation.Keep

@Keep
data class BaseResponse<T>(
    var code: Int = -1,
    var msg: String? = null,
    var data: T? = null,
    var traceId: String = ""
)

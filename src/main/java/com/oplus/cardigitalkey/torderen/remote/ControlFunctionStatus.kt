/*
 * Reports one vehicle control function's value in one of three optional typed fields, whether it
 * is controllable, and optional limits and service status.
 */
package com.oplus.cardigitalkey.torderen.remote

import androidx.annotation.Keep

@Keep
data class ControlFunctionStatus(
    val funcName: String,
    val valueType: Int,
    val intVal: Int? = null,
    val stringVal: String? = null,
    val boolVal: Boolean? = null,
    val controllable: Boolean,
    val ctrlInfo: ControlInfo? = null,
    val serviceStatus: String? = null
)

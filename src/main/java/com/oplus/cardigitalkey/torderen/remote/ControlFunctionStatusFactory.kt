/*
 * Builds a ControlFunctionStatus from a function name, a numeric value type, the value as text and
 * an array of control-info strings, and always marks the result controllable and "available".
 * Value type 0 parses the text as an integer with a range, 1 keeps it as a string, and 2 parses it
 * as a boolean with boolean options; any other type raises ApiException with code -1.
 */
package com.oplus.cardigitalkey.torderen.remote

import com.oplus.cardigitalkey.torderen.task.ApiException

object ControlFunctionStatusFactory {
fun create(funcName: String, valueType: Int, value: String, ctrlInfo: Array<String>): ControlFunctionStatus {
    val status = when (valueType) {
        0 -> {
            // toInt throws NumberFormatException on non-numeric text such as "abc", and the bounds
            // are parsed the same way; a missing bound takes its default, so ctrlInfo ["5"] gives
            // a range of 5..100.
            val intValue = value.toInt()
            val minValue = ctrlInfo.getOrNull(0)?.toInt() ?: 0
            val maxValue = ctrlInfo.getOrNull(1)?.toInt() ?: 100
            ControlFunctionStatus(
                funcName,
                valueType,
                intVal = intValue,
                controllable = true,
                ctrlInfo = ControlInfo(minValue, maxValue),
                serviceStatus = "available",
            )
        }
        1 -> {
            ControlFunctionStatus(
                funcName,
                valueType,
                stringVal = value,
                controllable = true,
                serviceStatus = "available",
            )
        }
        2 -> {
            val boolValue = value.toBoolean()
            // String.toBoolean is true only for a case-insensitive "true", so an option "yes"
            // becomes false rather than failing.
            val enums = ctrlInfo.map { it.toBoolean() }
            ControlFunctionStatus(
                funcName,
                valueType,
                boolVal = boolValue,
                controllable = true,
                ctrlInfo = ControlInfo(options = enums.toBooleanArray()),
                serviceStatus = "available",
            )
        }
        else -> {
            throw ApiException(-1, "valueType is $valueType")
        }
    }
    return status
}
}

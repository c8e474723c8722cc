/*
 * Helpers for remote vehicle control: they turn a failed ResponseResult into ApiException,
 * hex-encode bytes, and convert ControlFunctionStatus lists into RemoteControlFunction objects.
 * One file-level Gson instance is shared by the public gson property and the error parsing.
 */
package com.oplus.cardigitalkey.torderen.remote

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.oplus.cardigitalkey.torderen.data.ResponseResult
import com.oplus.cardigitalkey.torderen.task.ApiException
import org.torderen.android.digitalkey.RemoteControlFunction

private val GSON: Gson = GsonBuilder().create()

object RemoteUtils {
    fun checkResult(result: ResponseResult<*>) {
        result.throwIfError()
    }

    val gson: Gson
        get() = GSON

    fun bytesToString(data: ByteArray): String {
        return data.toHex()
    }

    fun toRemoteFunctions(list: List<ControlFunctionStatus>): List<RemoteControlFunction> = list.toRemoteFunctions()
}

private fun ResponseResult<*>.throwIfError() {
    if (success) return
    // Only error code "00263017" carries a JSON RemoteError in its message, and its vehicleCode is
    // raised under code 31001; any other failure, including a null error, raises code -1 with the
    // message. The !! below cannot fail, because a matching code implies a non-null error.
    if (error?.code != "00263017") {
        throw ApiException(-1, error?.msg)
    } else {
        val remoteError: RemoteError = GSON.fromJson(error!!.msg, RemoteError::class.java)
        throw ApiException(31001, remoteError.vehicleCode)
    }
}

@OptIn(ExperimentalStdlibApi::class)
private fun ByteArray.toHex(): String = this.toHexString()

fun List<ControlFunctionStatus>.toRemoteFunctions(): List<RemoteControlFunction> {
    return map {
        // Null values fall back to 0, "" or false, so a type-0 status with no intVal is sent as
        // "0".
        val value: Any = when (it.valueType) {
            0 -> it.intVal ?: 0
            1 -> it.stringVal ?: ""
            2 -> it.boolVal ?: false
            else -> throw ApiException(-1, "${it.funcName} valueType is error")
        }

        RemoteControlFunction(
            it.funcName,
            value.toString(),
            it.serviceStatus ?: "available",
            it.controllable,
            it.valueType,
        )
    }
}

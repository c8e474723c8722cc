/*
 * Turns task outcomes into client callbacks. Failures become numeric codes with readable messages,
 * and successes become code 0 with optional data. ResultCallback extensions call onError or
 * onResult directly. IDigitalKeyCallback extensions instead pack a Bundle with keys "code",
 * "error_message", "additionalInfo" or "data" and pass it to onResult. Both routes share
 * mapException, the one place that picks a code for a throwable. createRequest also numbers each
 * CallerInfo from a shared atomic counter.
 */
package com.oplus.cardigitalkey.torderen.task

import android.os.Parcelable
import androidx.core.os.bundleOf
import com.oplus.cardigitalkey.torderen.core.CallerInfo
import com.oplus.cardigitalkey.torderen.core.SessionRegistry
import com.oplus.cardigitalkey.utils.Logger2
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.getAndUpdate
import org.torderen.android.digitalkey.IDigitalKeyCallback
import org.torderen.android.digitalkey.ResultCallback
import java.util.concurrent.CancellationException

private const val TAG = "DigitalKeyCallbacks"

// prebuilt error map
private val errorMessages = hashMapOf(
    0 to "成功",
    -1 to "未知错误",

    20000 to "请求参数输入有误",
    20001 to "正在执行中，勿频繁调用",
    20002 to "执行超时",

    20010 to "设备暂不支持此功能",
    20011 to "系统版本过低，不支持此功能",
    20012 to "网络不可用",
    20013 to "蓝牙开关未开启",
    20014 to "蓝牙交互报文返回错误码",

    20020 to "调用方未被授权",
    20021 to "无此接口访问权限",
    20022 to "未同意用户协议",

    20100 to "本地无相关钥匙信息",
    20101 to "钥匙不可用",
    20102 to "钥匙功能未开通",
    20103 to "钥匙功能已开通",
    20104 to "好友钥匙已超期",

    30001 to "蓝牙连接失败",
    30002 to "蓝牙连接断开",
)

fun <T> IDigitalKeyCallback.toClientCallback(
    coroutineScope: CoroutineScope,
    forceDelivery: Boolean
): ResultCallback<T> =
    ClientDigitalKeyCallback<T>(this, coroutineScope, forceDelivery)

/**
 * getOrPut stores "unknown" under a code the map lacks, so later lookups of that code hit the
 * stored entry.
 */
fun errorMessageOf(@ErrorCode errorCode: Int): String =
    errorMessages.getOrPut(errorCode) { "unknown" }

private val requestCounter = MutableStateFlow(0)
/**
 * getAndUpdate is atomic and returns the previous value, so the first request gets id 0 and the
 * next gets 1. Concurrent callers never get the same id.
 */
fun createRequest(
    method: String,
    isSelf: Boolean,
    packageName: String,
    taskType: TaskType
) = CallerInfo(
    requestCounter.getAndUpdate { it + 1 },
    method,
    isSelf,
    packageName,
    taskType,
    0,
    SessionRegistry.getSession(packageName)
)

fun ResultCallback<*>.reportErrorCode(@ErrorCode errorCode: Int) {
    onError(errorCode, errorMessageOf(errorCode), "")
}

/**
 * Uses the same code mapping as reportThrowable, but logs the code, message and throwable before
 * calling onError.
 */
fun ResultCallback<*>.reportException(e: Throwable?) {
    mapException(e) p@{ errorCode, additionalInfo ->
        val errorMessage = errorMessageOf(errorCode)
        Logger2.error(
            TAG, "onError: "
                    + "errorCode = " + errorCode + ", "
                    + "errorMessage = " + errorMessage + ", "
                    + "additionalInfo = " + additionalInfo,
            e
        )
        onError(errorCode, errorMessage, additionalInfo)
    }
}

private fun mapException(
    e: Throwable?,
    p: (errorCode: Int, additionalInfo: String) -> Unit
) {
    // TimeoutCancellationException is a subclass of CancellationException, so it must be tested
    // first; otherwise a timeout would report -1 instead of 20002. A null e falls through to the
    // else branch and gives -1 with "unknown".
    when (e) {
        is ErrorCodeHolder -> {
            p(e.errorCode, e.message ?: "unknown")
        }
        is TimeoutCancellationException -> {
            p(20002, "task timeout")
        }
        is CancellationException -> {
            p(-1, "Task canceled")
        }
        else -> {
            p(-1, e?.message ?: "unknown")
        }
    }
}

private fun dispatchResult(
    callback: IDigitalKeyCallback,
    @ErrorCode errorCode: Int,
    errorMessage: String,
    additionalInfo: String
) {
    // Anything onResult throws is only logged, so a failing client callback does not propagate to
    // the caller.
    try {
        callback.onResult(
            bundleOf(
                "code" to errorCode,
                "error_message" to errorMessage,
                "additionalInfo" to additionalInfo,
            )
        )
    } catch (e: Throwable) {
        Logger2.error(TAG, "onError " + e)
    }
}

fun IDigitalKeyCallback.reportThrowable(e: Throwable?) {
    mapException(e) { errorCode, additionalInfo ->
        dispatchResult(this, errorCode, errorMessageOf(errorCode), additionalInfo)
    }
}

fun <T> IDigitalKeyCallback.sendSuccess(data: T) {
    try {
        Logger2.debug(TAG, "onSuccess $data")
        // null or Unit gives a bundle holding only code 0. An empty list or a list of Parcelables
        // goes under "data" as a parcelable ArrayList. Anything else goes to bundleOf, which
        // throws for unsupported types, and the catch below logs that.
        val bundle = if (data == null || data == Unit) {
            bundleOf("code" to 0)
        } else when (data) {
            is List<*> -> {
                // Only the first element is checked, and the cast below is unchecked.
                if (data.isEmpty() || data[0] is Parcelable) {
                    bundleOf("code" to 0).apply {
                        @Suppress("UNCHECKED_CAST")
                        putParcelableArrayList(
                            "data",
                            ArrayList(data as List<Parcelable>)
                        )
                    }
                } else {
                    bundleOf("code" to 0, "data" to data)
                }
            }
            else -> bundleOf("code" to 0, "data" to data)
        }
        onResult(bundle)
    } catch (e: Throwable) {
        Logger2.error(TAG, "onSuccess")
    }
}

/**
 * A success goes to onResult. A failure goes through reportException, which maps and logs it.
 */
fun <T> ResultCallback<T>.deliverResult(result: Result<T>) {
    result.onSuccess { onResult(it) }
    result.exceptionOrNull()?.let { reportException(it) }
}

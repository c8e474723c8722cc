/*
 * Sink for tagged log messages, one method per level: info, debug, warning, error.
 */
package com.platform.usercenter.common.util

import androidx.annotation.Keep

/**
 * 外部日志实现，设置后 AcLogUtil 的日志都交给它输出
 */
@Keep
interface IAcLogImpl {
    fun i(tag: String, msg: String)
    fun d(tag: String, msg: String)
    fun w(tag: String, msg: String)
    fun e(tag: String, msg: String)
}

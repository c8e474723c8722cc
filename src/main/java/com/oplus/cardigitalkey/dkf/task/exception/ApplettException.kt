package com.oplus.cardigitalkey.dkf.task.exception

/**
 * description: applet相关的exception
 */
class ApplettException(
    val code: Int = 0,
    val msg: String,
    val data: Any? = null
) : Exception(msg)

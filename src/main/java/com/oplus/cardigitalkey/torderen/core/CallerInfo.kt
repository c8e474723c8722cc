package com.oplus.cardigitalkey.torderen.core

import com.oplus.cardigitalkey.torderen.task.TaskType

/**
 * AIDL（OEM与ICCoA） 和 NFC （TordeRen） 通用的调用者信息
 */
data class CallerInfo(
    override val callId: Int,
    override val method: String,
    val self: Boolean,
    override val packageName: String,
    val taskType: TaskType,
    var taskStatus: Int,
    override val session: Session2,
) : CallInfo

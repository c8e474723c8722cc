package com.oplus.cardigitalkey.torderen.core

/**
 * AIDL（OEM与ICCoA） 和 NFC （TordeRen） 通用的调用者信息，简单化一些来说：它表示了当前这个操作来自哪里
 */
sealed interface CallInfo {

    /**
     * 操作所属的包名
     */
    val packageName: String

    /**
     * 该调用者的标识符
     */
    val callId : Int

    /**
     * 本次调用者操作所属的会话（一个会话对应于一个 Application）
     */
    val session: Session2


    /**
     * 一个字符串，表示当前操作的具体含义
     */
    val method: String
}

/*
 * Holds the state a respondent keeps across commands: the key provider, the previous message's
 * chaining value and a counter. The chaining value starts as 16 zero bytes and the counter starts
 * at 0, so the first nextCounter call returns 1.
 */
package com.oplus.cardigitalkey.torderen.se.respondent

import com.oplus.cardigitalkey.torderen.se.AidProvider
import java.util.concurrent.atomic.AtomicInteger

/**
 * 目前使用的加密密钥信息
 *
 * @property key 会话密钥
 *
 * @property chainingValue
 * 每条消息使用了新的链式值，而上一条消息的链式值参与MAC计算
 *
 * @property counter
 * 用于icv
 */
class EncryptInfo(val key: AidProvider) {
    /** 上一条消息的链式值 */
    var chainingValue: ByteArray = ZERO_BLOCK
    private val counter = AtomicInteger(0)

    companion object {
        /** 128 bits */
        private val ZERO_BLOCK = ByteArray(16)
    }

    val counterValue: Int
        get() = counter.get()

    fun nextCounter(): Int = counter.incrementAndGet()
}

/*
 * Keeps the chaining-value MAC on commands and responses, always including status words, but
 * passes data through unencrypted. The counter is read without being incremented. ICVs are still
 * computed, so the key provider's getLogicalChannel must not return null.
 */
package com.oplus.cardigitalkey.torderen.se.respondent

import com.oplus.cardigitalkey.torderen.se.AidProvider

/**
 * 不加密的请求检视者
 *
 * 这个类是对[EncryptedRespondent]的继承实现，但与之不同之处在于不加密请求数据、不解密响应数据。
 * 另外计算响应MAC时包含状态码，且计数器不自增。
 */
class UnencryptedRespondent(encryptInfo: EncryptInfo) :
    EncryptedRespondent(encryptInfo, false, true) {
    /**
     * 不解密数据
     *
     * @param key 通道中的key等信息
     * @param data 待解密的数据
     * @return 本来数据
     */
    override fun encryptData(key: AidProvider, rIcv: ByteArray, data: ByteArray): ByteArray {
        // Returns the verified response body as it is, after the MAC check passes.
        return data
    }

    /**
     * 不加密请求数据
     */
    override fun computeMac(key: AidProvider, icv: ByteArray, payload: ByteArray): ByteArray {
        // The plain payload becomes the data field and goes into the command MAC.
        return payload
    }

    override fun nextCounter(): Int = encryptInfo.counterValue
}

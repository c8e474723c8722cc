/*
 * Wraps each outgoing APDU in encrypted, MAC-protected form, then checks and decrypts the reply.
 * respond takes a fresh counter and turns it into two AES-encrypted IVs. It encrypts the command
 * with the first IV, and the MAC of that command becomes the chaining value stored in encryptInfo.
 * The reply's MAC is checked against that updated chaining value, and the reply is decrypted with
 * the second IV, so wrapCommand must run before verifyAndDecrypt in every exchange. Subclasses can
 * replace the cipher steps and the counter source.
 */
package com.oplus.cardigitalkey.torderen.se.respondent

import com.oplus.cardigitalkey.dkf.adpu.tlv.toHexString
import com.oplus.cardigitalkey.torderen.se.AidProvider
import com.oplus.cardigitalkey.torderen.se.Apdu
import com.oplus.cardigitalkey.torderen.se.ApduResponse
import com.oplus.cardigitalkey.torderen.se.transmitter.Transmitter
import com.oplus.cardigitalkey.utils.AesUtils
import com.oplus.cardigitalkey.utils.ByteUtils
import com.oplus.cardigitalkey.utils.Logger2
import java.io.ByteArrayOutputStream
import util.IntegerUtil

/**
 * 加密的请求审查者，负责经过了加密、验证的通道传输
 *
 * @property encryptInfo 加密相关信息，用于保存链式值等
 * @property skipHeader 是否跳过apdu头部的构建，在wrap的时候可用
 * @property macWithStatus 计算响应MAC时是否包含状态码SW1、SW2
 */
open class EncryptedRespondent(
    protected val encryptInfo: EncryptInfo,
    private val skipHeader: Boolean,
    private val macWithStatus: Boolean,
) : Respondent {

    // 创建用于验证MAC的数据缓冲区
    private fun buildMacInput(
        info: EncryptInfo,
        encryptedData: ByteArray,
        response: ApduResponse,
        includeStatus: Boolean
    ): ByteArray {
        Logger2.debug(TAG, "macChainingValue ${info.chainingValue.toHexString()}")
        Logger2.debug(TAG, "macSW = $includeStatus, encryptedData = ${encryptedData.toHexString()}")
        // 目标数据缓冲区
        val stream = ByteArrayOutputStream()
        // 构建要MAC的信息：链式值+加密数据(+状态码)
        stream.write(info.chainingValue)
        // The chaining value read here is the one wrapCommand just stored for this exchange, not
        // the one that was current before the command.
        stream.write(encryptedData)
        // SW1
        if (includeStatus) {
            // maskByte with 0xFF keeps SW1 and SW2 to one byte each, so including the status adds
            // exactly two bytes to the input.
            stream.write(IntegerUtil.maskByte(response.sw1, 0xFF))
            // SW2
            stream.write(IntegerUtil.maskByte(response.sw2, 0xFF))
        }
        return stream.toByteArray()
    }

    /**
     * The last 8 bytes of the reply data are taken as the MAC and everything before them as
     * ciphertext; this method never changes the chaining value.
     */
    private fun verifyAndDecrypt(
        rIcv: ByteArray,
        response: ApduResponse,
        includeStatus: Boolean
    ): ApduResponse {
        // A reply shorter than a MAC, such as one with no data, is returned as is, with no MAC
        // check and no decryption.
        if (response.data.size < 8) return response

        // keys
        val keys = encryptInfo.key
        // MAC
        val mac = response.data.copyOfRange(response.data.size - 8, response.data.size)
        // rApduRsp.data[:-8] 消息
        val encryptedData = response.data.copyOfRange(0, response.data.size - 8)
        // 参与MAC计算的数据
        val macInput = buildMacInput(encryptInfo, encryptedData, response, includeStatus)
        // 计算MAC
        val newMac = AesUtils.computeMac(macInput, keys.getSelectCommand())
        Logger2.debug(
            TAG,
            "newMac: ${newMac.toHexString()}, mac: ${mac.toHexString()}"
        )
        // MAC data：MAC运算之后，拿到前8个字节，即为真正的MAC数据。
        val bsDeceEnMAC = newMac.copyOfRange(0, 8)
        // Only the first 8 bytes of the computed MAC are compared. For example, 24 data bytes
        // split into 16 bytes of ciphertext and an 8-byte MAC.
        return if (bsDeceEnMAC.contentEquals(mac)) {
            if (encryptedData.isNotEmpty()) {
                ApduResponse(
                    encryptData(keys, rIcv, encryptedData),
                    response.sw1,
                    response.sw2
                )
            } else {
                // A reply holding only the 8-byte MAC passes the check but has nothing to decrypt,
                // so only its status words are kept.
                ApduResponse(Apdu.empty(), response.sw1, response.sw2)
            }
        } else {
            // On a MAC mismatch, the card's status words and data are dropped and this fixed
            // response is returned.
            ApduResponse.REFERENCED_DATA_NOT_FOUND
        }
    }

    /**
     * Each call uses up one counter value. Counter 1 gives one block of 15 zero bytes then 0x01,
     * and a second block of 0x80, 14 zero bytes, then 0x01. Both blocks are encrypted with the
     * logical-channel key.
     */
    private fun computeIcvs(): Pair<ByteArray, ByteArray> {
        // counter
        val counter: Int = nextCounter()
        // keys
        val keys = encryptInfo.key
        // 创建初始化向量 (Initialization Vector)，用于加密数据
        val icvBlock = ByteUtils.hexToBytes(String.format("%032x", counter))
        // 用于MAC的初始化向量
        val macIcvBlock = ByteUtils.hexToBytes(String.format("80%030x", counter))
        // 通过AES加密构建两份IV
        val rIcv = AesUtils.encryptPayload(icvBlock, keys.getLogicalChannel()!!, false)
        val rIcvForMac = AesUtils.encryptPayload(macIcvBlock, keys.getLogicalChannel()!!, false)
        // The first IV encrypts the command, and respond uses the second to decrypt the reply.
        return Pair(rIcv, rIcvForMac)
    }

    override suspend fun respond(
        transmitter: Transmitter,
        apdu: Apdu
    ): ApduResponse {
        // 构建初始化向量 (Initialization Vector)，用于加密数据
        val (rIcv, rIcvForMac) = computeIcvs()
        // 加密请求数据
        val wrappedCommand = wrapCommand(rIcv, apdu, skipHeader)
        // 发送加密后的apdu
        val fCResponse = transmitter.transmit(wrappedCommand)
        // 解密响应数据
        return verifyAndDecrypt(rIcvForMac, fCResponse, macWithStatus)
    }

    /**
     * 构建加密的APDU
     *
     * @param icv 初始化向量
     * @param apdu APDU数据
     * @param skipHead 是否跳过指令头的构建，即不构建：
     * {@link com.oplus.cardigitalkey.torderen.se.Apdu.cla}
     * {@link com.oplus.cardigitalkey.torderen.se.Apdu.ins}
     * {@link com.oplus.cardigitalkey.torderen.se.Apdu.p1}
     * {@link com.oplus.cardigitalkey.torderen.se.Apdu.p2}
     * {@link com.oplus.cardigitalkey.torderen.se.Apdu.data.size}
     * @return 加密后的APDU
     */
    protected open fun wrapCommand(icv: ByteArray, apdu: Apdu, skipHead: Boolean): Apdu {
        // KeySet
        val keys = encryptInfo.key
        // RAPDU加密
        val rBsData = computeMac(keys, icv, apdu.payload)
        // 输出
        val stream = ByteArrayOutputStream()
        // 链式值-开头
        stream.write(encryptInfo.chainingValue)
        // With skipHead set, the MAC covers only the chaining value and the ciphertext.
        // stream.write(Int) writes only the low byte, so the length byte is the ciphertext size
        // plus 8, modulo 256.
        if (!skipHead) {
            // CLA
            stream.write(IntegerUtil.maskByte(apdu.cla, 0xFF))
            // INS
            stream.write(IntegerUtil.maskByte(apdu.ins, 0xFF))
            // P1
            stream.write(IntegerUtil.maskByte(apdu.p1, 0xFF))
            // P2
            stream.write(IntegerUtil.maskByte(apdu.p2, 0xFF))
            // Data length
            stream.write(rBsData.size + 8)
        }
        Logger2.debug("SE", "encryptedPayload: ${rBsData.toHexString()}")
        // Data Field
        stream.write(rBsData)
        // The MAC input is the chaining value, then the five optional header bytes, then the
        // ciphertext.
        val rApduVal = stream.toByteArray()
        val keys2 = keys
        // 对RAPDU进行MAC，生成mac数据
        val rMac = AesUtils.computeMac(rApduVal,keys2.getAid())
        // The full MAC, not just the 8 bytes sent, becomes the next chaining value. It is used
        // both to check this reply and to wrap the next command.
        Logger2.debug(
            "SE",
            "current = ${encryptInfo.chainingValue.toHexString()},next = ${rMac.toHexString()}"
        )
        // 为下一条指令保存链式值
        encryptInfo.chainingValue = rMac
        // 构建加密后的APDU：加密数据+MAC前8字节
        return apdu.toBuilder().setData(rBsData + rMac.copyOf(8)).build()
    }

    /**
     * Decrypts the reply ciphertext with the logical-channel key and the given IV.
     */
    protected open fun encryptData(key: AidProvider, rIcv: ByteArray, data: ByteArray): ByteArray {
        return AesUtils.decryptAead(data, key.getLogicalChannel()!!, rIcv, true)
    }

    /**
     * Encrypts the command payload with the logical-channel key and the given IV; the result is
     * the ciphertext placed in the data field.
     */
    protected open fun computeMac(key: AidProvider, icv: ByteArray, payload: ByteArray): ByteArray {
        return AesUtils.encryptAead(payload, key.getLogicalChannel()!!, icv, true)
    }

    /**
     * The counter advances in the state held by encryptInfo, so each exchange gets new IVs.
     */
    protected open fun nextCounter(): Int = encryptInfo.nextCounter()

    private companion object {
        private const val TAG = "EncryptedRespondent"
    }
}

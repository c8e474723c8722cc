/*
 * Holds a response APDU as its data bytes plus the two status bytes SW1 and SW2, which come last
 * in the raw form. statusWord puts SW1 in the high byte and SW2 in the low byte, so SUCCESS gives
 * 0x9000 and REFERENCED_DATA_NOT_FOUND gives 0x6A88. toBytes rebuilds the raw form, and equality
 * compares data by content.
 */
package com.oplus.cardigitalkey.torderen.se

import com.oplus.cardigitalkey.dkf.adpu.tlv.toHexString
import com.oplus.cardigitalkey.utils.ByteUtils
import util.IntegerUtil

/**
 * ## APDU命令的响应。
 */
class ApduResponse(val data: ByteArray, val sw1: Byte, val sw2: Byte) {
    /**
     * 状态字
     */
    val statusWord: Int
        get() = IntegerUtil.maskByte(sw1, 255) shl 8 or IntegerUtil.maskByte(sw2, 255)

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as ApduResponse

        // Data is compared by content, so responses parsed from separate arrays can still be
        // equal.
        if (!data.contentEquals(other.data)) return false
        if (sw1 != other.sw1) return false
        if (sw2 != other.sw2) return false

        return true
    }

    override fun hashCode(): Int {
        var result = data.contentHashCode()
        result = 31 * result + sw1
        result = 31 * result + sw2
        return result
    }

    /**
     * 返回全量数据。
     */
    fun toBytes(): ByteArray {
        // Appends SW1 and then SW2 after the data, the reverse of toApduResponse, which splits
        // them off the end.
        return data + byteArrayOf(sw1, sw2)
    }

    override fun toString(): String {
        return toBytes().toHexString()
    }

    companion object {

        /**
         * Arguments come in the order sw1, sw2, data, unlike the constructor's order of data, sw1,
         * sw2.
         */
        inline fun create(sw1: Byte, sw2: Byte, data: ByteArray): ApduResponse {
            return ApduResponse(data, sw1, sw2)
        }

        /**
         * 表示命令执行成功。
         */
        val SUCCESS =
            ApduResponse(data = Apdu.empty(), sw1 = 0x90.toByte(), sw2 = 0x00.toByte())

        /**
         * 表示命令无法执行，引用的数据未找到
         */
        val REFERENCED_DATA_NOT_FOUND =
            ApduResponse(data = Apdu.empty(), sw1 = 0x6A.toByte(), sw2 = 0x88.toByte())

        val PREFIX_BYTES = ByteUtils.hexToBytes("0008")

    }
}

/*
 * Models one framed BLE protocol message: a version byte, a type byte, a 16-bit status, a 16-bit
 * payload length and the payload, all big-endian. parse turns raw bytes into a message, or null
 * when the frame cannot be read. Equality and hashing compare the payload by content, so messages
 * behave as values.
 */
package com.oplus.cardigitalkey.torderen.ble

import com.oplus.cardigitalkey.dkf.adpu.tlv.toByteArray2
import com.oplus.cardigitalkey.dkf.adpu.tlv.toHexString
import com.oplus.cardigitalkey.utils.Logger2
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.text.toHexString as toStdHexString

class BluetoothDataTransferMessage(
    val version: Int,
    val type: Int,
    val status: Int,
    val data: ByteArray,
) {

    companion object {
        /**
         * A single shared zero-length array that every getEmptyData call returns.
         */
        private val EMPTY_DATA = ByteArray(0)

        fun getEmptyData(): ByteArray {
            return EMPTY_DATA
        }

        fun create(version: Int, type: Int, status: Int, data: ByteArray): BluetoothDataTransferMessage {
            return BluetoothDataTransferMessage(version, type, status, data)
        }

        fun parse(byteArray: ByteArray): BluetoothDataTransferMessage? {
            return try {
                val byteBuffer = ByteBuffer.wrap(byteArray)
                byteBuffer.order(ByteOrder.BIG_ENDIAN)
                // Header bytes are read signed, so a version or type of 0xFF becomes -1 after
                // toInt, and a status of 0x8001 becomes -32767.
                val version = byteBuffer.get()
                val type = byteBuffer.get()
                val status = byteBuffer.short
                val length = byteBuffer.short
                // The length is also a signed short. A header length of 0x8000 reads as -32768,
                // passes this check, and then makes ByteArray throw, which the catch turns into
                // null. Bytes past the declared length are ignored, and a payload shorter than
                // declared gives null.
                if (byteBuffer.remaining() < length) {
                    return null
                }
                val data = ByteArray(length.toInt())
                byteBuffer.get(data)
                create(version.toInt(), type.toInt(), status.toInt(), data)
            } catch (e: Exception) {
                Logger2.instance.error(
                    "BluetoothMessageParser",
                    "解析蓝牙协议报文失败: " + e.message
                )
                return null
            }
        }
    }

    /**
     * Compares data by content rather than by array identity, so two parses of the same frame are
     * equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as BluetoothDataTransferMessage

        if (version != other.version) return false
        if (type != other.type) return false
        if (status != other.status) return false
        if (!data.contentEquals(other.data)) return false

        return true
    }

    /**
     * Hashes the payload contents to match equals, so equal messages get equal hash codes.
     */
    override fun hashCode(): Int {
        var result = version
        result = 31 * result + type
        result = 31 * result + status
        result = 31 * result + data.contentHashCode()
        return result
    }

    @OptIn(ExperimentalStdlibApi::class)
    override fun toString(): String {
        return "BluetoothDataTransferMessage(version=$version, type=$type, status=${
            this.status.toShort().toByteArray2().toStdHexString()
        }, data(L=${this.data.size})=${this.data.toHexString()})"
    }
}

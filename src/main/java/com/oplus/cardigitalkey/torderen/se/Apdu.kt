/*
 * Models a command APDU as four header bytes (CLA, INS, P1, P2), a payload and an optional Le,
 * with Lc taken from the payload size. fromBytes parses raw bytes by feeding each field into a
 * Builder and then calling build, and toBytes writes the fields back out in the same order.
 * toBuilder and the copy constructor let a caller change selected fields of an existing command.
 * equals and hashCode compare the payload by content, so two commands built from equal bytes are
 * equal.
 */
package com.oplus.cardigitalkey.torderen.se

import com.oplus.cardigitalkey.dkf.adpu.tlv.toHexString
import com.oplus.cardigitalkey.torderen.task.ApiException
import util.IntegerUtil
import java.nio.ByteBuffer

/**
 * ## APDU命令
 */
class Apdu(
    /**
     * CLA
     */
    val cla: Byte,
    /**
     * INS
     */
    val ins: Byte,
    /**
     * P1
     */
    val p1: Byte,
    /**
     * P2
     */
    val p2: Byte,
    /**
     * payload，满足lc = payload.size and 0xFF。不能为null，可以为空。
     */
    val payload: ByteArray,
    /**
     * le，可以为null
     */
    val le: Byte?,
) {
    /**
     * LC，等于 payload.size and 0xFF
     */
    val lc: Byte
        get() = (payload.size and 0xFF).toByte()

    companion object {
        // A single shared instance that empty() returns and the Builder uses as its default data,
        // so every APDU without data refers to this same zero-length array.
        private val EMPTY = ByteArray(0)

        /**
         * 返回空byte数组。
         */
        fun empty(): ByteArray {
            return EMPTY
        }

        /**
         * 创建一个 [Builder]
         */
        fun newBuilder(): Builder = Builder()

        /**
         * 根据[byteArray]创建 [Apdu]。
         * @param byteArray 不能为null，并且其size不能小于4。
         */
        fun fromBytes(byteArray: ByteArray): Apdu {
            // CLA, INS, P1 and P2 are required, so input shorter than four bytes throws
            // ApiException with code -1.
            if (byteArray.size < 4) {
                throw ApiException(-1, "bytes size < 4")
            }
            val byteBuffer = ByteBuffer.wrap(byteArray)
            return Builder().apply {
                setCla(byteBuffer.get())
                setIns(byteBuffer.get())
                setP1P2(byteBuffer.get(), byteBuffer.get())
                if (byteBuffer.hasRemaining()) {
                    // The fifth byte is read unsigned (0..255). If fewer bytes remain than it
                    // states, or none remain, it is Le. For example, 00 B0 00 00 10 gives Le 0x10
                    // and no data. Otherwise it is Lc, and that many data bytes follow.
                    val dataSize = IntegerUtil.maskByte(byteBuffer.get(), 255)
                    if (byteBuffer.remaining() < dataSize || !byteBuffer.hasRemaining()) {
                        setLe(dataSize.toByte())
                    } else {
                        // An Lc of 0 followed by more bytes lands here with zero-length data, so
                        // 00 A4 04 00 00 05 gives empty data and Le 0x05.
                        val dataBytes = ByteArray(dataSize)
                        byteBuffer.get(dataBytes)
                        setData(dataBytes)
                        // Only one byte after the data is read, as Le, and any bytes after it are
                        // ignored.
                        if (byteBuffer.hasRemaining()) {
                            setLe(byteBuffer.get())
                        }
                    }
                }
            }.build()
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // The exact runtime class must match, so an instance of a subclass is never equal to an
        // Apdu.
        if (javaClass != other?.javaClass) return false

        other as Apdu

        if (cla != other.cla) return false
        if (ins != other.ins) return false
        if (p1 != other.p1) return false
        if (p2 != other.p2) return false
        // The payload is compared by content, not by reference, which matches contentHashCode in
        // hashCode.
        if (!payload.contentEquals(other.payload)) return false
        if (le != other.le) return false

        return true
    }

    override fun hashCode(): Int {
        var result = cla.toInt()
        result = 31 * result + ins
        result = 31 * result + p1
        result = 31 * result + p2
        result = 31 * result + payload.contentHashCode()
        // A null Le adds nothing, so the result is the hash as it stood after the payload.
        le?.let { result = 31 * result + it }
        return result
    }

    /**
     * 创建一个 [Builder]，原始数据来自于自身。
     */
    fun toBuilder(): Builder = Builder(this)

    /**
     * 返回完整的 APDU [ByteArray]
     */
    fun toBytes(): ByteArray {
        // Four header bytes, plus one Lc byte and the payload only when the payload is non-empty,
        // plus one byte when Le is set. For example, a 3-byte payload with Le gives 3 + 5 + 1 = 9
        // bytes. An empty payload writes no Lc, so header plus Le gives 5 bytes.
        val capacity = if (payload.isNotEmpty()) payload.size + 5 else 4
        val buffer = ByteBuffer.allocate(le?.let {
            capacity + 1
        } ?: capacity)
        buffer.put(cla)
            .put(ins)
            .put(p1)
            .put(p2)
        if (payload.isNotEmpty()) {
            // lc keeps only the low 8 bits of payload.size, so a size of 300 is written as 0x2C.
            buffer.put(lc)
                .put(payload)
        }
        le?.let { buffer.put(it) }
        return buffer.array()
    }

    override fun toString(): String {
        return toBytes().toHexString()
    }

    /**
     * 构建 [Apdu] 的 Builder
     */
    class Builder {
        /**
         * CLA
         */
        private var cla: Byte = 0

        /**
         * INS
         */
        private var ins: Byte = 0

        /**
         * P1
         */
        private var P1: Byte = 0

        /**
         * P2
         */
        private var P2: Byte = 0

        /**
         * data，满足lc = data.size and 0xFF。不能为null，可以为空。
         */
        private var data: ByteArray = empty()
        /**
         * le，可以为null
         */
        private var le: Byte? = null

        /**
         * 创建一个空的 [Builder]。
         */
        constructor()

        /**
         * 拷贝 [apdu] 的所有字段，创建一个 [Builder]。
         */
        constructor(apdu: Apdu) {
            this.cla = apdu.cla
            this.ins = apdu.ins
            this.P1 = apdu.p1
            this.P2 = apdu.p2
            // The builder holds the same array object as apdu.payload, not a copy.
            this.data = apdu.payload
            this.le = apdu.le
        }

        /**
         * 根当前[Builder]创建一个 [Apdu] 实例。
         */
        fun build(): Apdu {
            // Each call creates a new Apdu from the current fields. Unset fields default to zero
            // header bytes, empty data and a null Le.
            return Apdu(
                cla = cla,
                ins = ins,
                p1 = P1,
                p2 = P2,
                payload = data,
                le = le,
            )
        }

        /**
         * 设置 CLA 字段。
         */
        fun setCla(cla: Byte): Builder = apply {
            this.cla = cla
        }

        /**
         * 设置 INS 字段。
         */
        fun setIns(ins: Byte): Builder = apply {
            this.ins = ins
        }

        /**
         * 设置 LE 字段。
         */
        fun setLe(le: Byte): Builder = apply {
            this.le = le
        }

        /**
         * 设置 P1 P2 字段。
         */
        fun setP1P2(p1: Byte, p2: Byte): Builder = apply {
            P1 = p1
            P2 = p2
        }

        /**
         * 设置 data 字段。
         */
        fun setData(payload: ByteArray): Builder = apply {
            this.data = payload
        }
    }
}

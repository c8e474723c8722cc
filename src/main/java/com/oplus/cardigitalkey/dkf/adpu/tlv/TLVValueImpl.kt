/*
 * Wraps raw value bytes and converts them to numbers or text only when asked. It writes itself out
 * as tag, encoded length and bytes, and two instances are equal only if their byte contents match.
 */
package com.oplus.cardigitalkey.dkf.adpu.tlv

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.charset.Charset

internal class TLVValueImpl(
    private val bytes: ByteArray
) : TLVValue {

    override fun asInt(): Int {
        return bytes.toInt()
    }

    /**
     * The int is narrowed to its low 16 bits, so 0x00012345 becomes 0x2345.
     */
    override fun asShort(): Short {
        return asInt().toShort()
    }

    override fun asLong(): Long {
        return bytes.toLong()
    }

    override fun asString(charset: Charset): String {
        return String(bytes, charset)
    }

    override fun asByteArray(): ByteArray {
        // Returns the backing array, not a copy.
        return bytes
    }

    override fun asByteBuffer(): ByteBuffer = super.asByteBuffer()

    override fun asTLVObject(): TLVObject = super.asTLVObject()

    override fun asTLVValue(): TLVValue = super.asTLVValue()

    override fun plus(bean: TLVBean): TLVArray = super.plus(bean)

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Equality requires the exact same class, so EmptyValue never equals a TLVValueImpl, even
        // one holding zero bytes.
        if (javaClass != other?.javaClass) return false

        other as TLVValue

        if (!bytes.contentEquals(other.asByteArray())) return false

        return true
    }

    override fun hashCode(): Int {
        return bytes.contentHashCode()
    }

    override fun writeTLVElement(out: ByteArrayOutputStream, tag: TLVTag) {
        // A zero-length value goes through the empty value's writer, so its output matches
        // EmptyValue exactly.
        if (bytes.isEmpty()) {
            // VALUE为空时只写入TAG和长度0
            TLVValue.empty.writeTLVElement(out, tag)
        } else {
            out.write(tag.asByteArray())
            out.write(TLV.encodeLength(bytes.size))
            out.write(bytes)
        }
    }

}

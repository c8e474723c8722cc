/*
 * Byte helpers shared by the TLV types: sign-safe masking, big-endian encoding and decoding of
 * numbers, and hex formatting through ByteUtils.
 */
package com.oplus.cardigitalkey.dkf.adpu.tlv

import com.oplus.cardigitalkey.utils.ByteUtils
import java.math.BigInteger
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Masks after sign-extension, so 0x9F.toByte() maskByte 0xFF is 159, not -97.
 */
internal infix fun Byte.maskByte(i: Int): Int =
    toInt() and i

internal infix fun Byte.maskByte(l: Long): Long =
    toLong() and l

internal infix fun Int.maskByte(l: Long): Long =
    toLong() and l

fun ByteArray.toHexString(): String =
    ByteUtils.toHex(this)

/**
 * Returns null when the tag is absent instead of letting get fail; a present value that is not a
 * node still throws.
 */
fun TLVObject.getAsByteArrayOrNull(index: Int): ByteArray? {
    return if (contains(index)) {
        getAsByteArray(index)
    } else null
}

private fun buildBuffer(capacity: Int, block: (ByteBuffer) -> Unit): ByteArray =
    ByteBuffer.wrap(ByteArray(capacity)).order(ByteOrder.BIG_ENDIAN).run {
        block.invoke(this)
        array()
    }

/**
 * Encodes at the type's natural width in big-endian order, e.g. Int 1 becomes 00 00 00 01.
 * BigInteger uses its minimal two's-complement form, and any other Number type throws
 * TLVException.
 */
internal fun <T : Number> T.toByteArray2() = when (this) {
    is Byte -> byteArrayOf(this.toByte())
    is Short -> buildBuffer(Short.SIZE_BYTES) { it.putShort(this.toShort()) }
    is Int -> buildBuffer(Int.SIZE_BYTES) { it.putInt(this.toInt()) }
    is Long -> buildBuffer(Long.SIZE_BYTES) { it.putLong(this.toLong()) }
    is Float -> buildBuffer(Float.SIZE_BYTES) { it.putFloat(this.toFloat()) }
    is Double -> buildBuffer(Double.SIZE_BYTES) { it.putDouble(this.toDouble()) }
    is BigInteger -> toByteArray()
    else -> throw TLVException("${this::class.java.simpleName}")
}

/**
 * Writes the low size bytes least-significant first and then reverses them, so high bytes are cut
 * off or zero-padded: Int 0x1234 gives 00 12 34 with size 3 and 34 with size 1. Int and Short are
 * first masked to unsigned, so Int -1 with size 6 gives 00 00 FF FF FF FF. A Byte ignores size.
 */
fun <T : Number> T.toFixedBytes(size: Int): ByteArray {
    if (this is Byte) {
        return byteArrayOf(this.toByte())
    }
    return ByteBuffer.wrap(ByteArray(size)).run {
        var number = when (this@toFixedBytes) {
            is Float -> this@toFixedBytes.toFloat().toBits() maskByte 0xFFFF_FFFFL
            is Double -> this@toFixedBytes.toDouble().toBits()
            is Long -> this@toFixedBytes.toLong()
            is Int -> this@toFixedBytes.toLong() and 0xFFFFFFFF
            is Short -> this@toFixedBytes.toLong() and 0xFFFFL
            else -> this@toFixedBytes.toLong() and 0xFFFFFFFF
        }
        repeat(size) {
            put((number and 0xFFL).toByte())
            number = number ushr 8
        }
        array().reversedArray()
    }
}

/**
 * Folds the bytes big-endian, e.g. 01 02 gives 258. Empty input gives 0, and bytes beyond the last
 * four shift earlier ones out.
 */
internal fun ByteArray.toInt(): Int {
    return toNumber {
        var result = 0
        while (it.hasRemaining()) {
            result = result shl 8 or (it.get() maskByte 0xff)
        }
        result
    }
}

internal fun ByteArray.toLong(): Long {
    return toNumber {
        var result = 0L
        while (it.hasRemaining()) {
            result = result shl 8 or (it.get() maskByte 0xffL)
        }
        result
    }
}

fun <T : Number> ByteArray.toNumber(
    block: (ByteBuffer) -> T
): T = ByteBuffer.wrap(this).order(ByteOrder.BIG_ENDIAN).run {
    block.invoke(this)
}

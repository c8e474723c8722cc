/*
 * Turns raw status bytes into two-byte codes, recognising only 0x0100 and 0x0101 and returning -1
 * for anything else. parseCodes walks the array in pairs through parseCodeAt and drops
 * unrecognised pairs, while parseSingleCode accepts exactly one pair.
 */
package com.oplus.cardigitalkey.utils

class StatusCodes {

    companion object StatusCodeParser {
        @JvmField
        val extendedCodes = listOf(
            0x0101.toShort(), 0x0100.toShort()
        )

        @JvmField
        val defaultCodes = listOf(
            0x0100.toShort()
        )

        fun parseCodes(statusBytes: ByteArray): List<Short> {
            val result = mutableListOf<Short>()
            // An odd length yields an empty list rather than a partial one.
            if (statusBytes.size % 2 != 0) {
                return result // Cannot parse - malformed
            }
            for (i in 0 until statusBytes.size / 2) {
                val code = parseCodeAt(statusBytes, i * 2)
                // Example: bytes 01 00 02 03 01 01 give [0x0100, 0x0101]. The middle pair maps to
                // -1 and is dropped.
                if (code != (-1).toShort()) {
                    result.add(code)
                }
            }
            return result
        }

        fun parseSingleCode(statusBytes: ByteArray): Short {
            if (statusBytes.size != 2) return -1
            return when {
                statusBytes[0] == 0x01.toByte() && statusBytes[1] == 0x00.toByte() -> 0x0100
                statusBytes[0] == 0x01.toByte() && statusBytes[1] == 0x01.toByte() -> 0x0101
                else -> -1
            }
        }

        fun parseCodeAt(byteArray: ByteArray, offset: Int): Short {
            // When the offset's second byte lies past the end, this returns -1 rather than
            // throwing.
            if (offset + 1 >= byteArray.size) return -1
            val first = byteArray[offset]
            val second = byteArray[offset + 1]
            return when {
                first == 0x01.toByte() && second == 0x00.toByte() -> 0x0100
                first == 0x01.toByte() && second == 0x01.toByte() -> 0x0101
                else -> -1
            }
        }

        fun getExtendedCodes() = extendedCodes
        fun getDefaultCodes() = defaultCodes
    }
}

/*
 * Builds and reads BER-style tag-length-value data through the companion's factories, so callers
 * never construct the implementation classes directly. Integer tag numbers become big-endian tag
 * bytes, which are checked against the tag rules before wrapping. Lengths are encoded in short or
 * long form, and parse hands a slice of a byte array to TLVReader.
 */
package com.oplus.cardigitalkey.dkf.adpu.tlv

import java.io.ByteArrayOutputStream
import java.io.Serializable
import java.nio.ByteBuffer

interface TLV : Serializable {

    companion object {

        /**
         * Empty input always maps to TLVValue.empty instead of a wrapper around a zero-length
         * array.
         */
        fun createValue(bytes: ByteArray): TLVValue =
            if (bytes.isEmpty()) TLVValue.empty else TLVValueImpl(bytes)

        fun createValueFromBytes(vararg values: Byte): TLVValue =
            createValue(values)

        fun <T> createNumberValue(value: T, size: Int): TLVValue where T : Number =
            createValue(value.toFixedBytes(size))

        fun createLongValue(value: Long): TLVValue =
            createValue(value.toByteArray2())

        /**
         * Bytes are gathered low-order first and then reversed, which drops leading zeros: 0x9F01
         * becomes 9F 01. An index of 0 yields no bytes and fails validateTag as empty.
         */
        fun createTag(index: Int): TLVTag =
            ByteArrayOutputStream().apply {
                var i = index
                while (i != 0) {
                    write(i and 0xFF)
                    i = i ushr 8
                }
            }.toByteArray().reversedArray().copyOf().let { createTagFromBytes(*it) }

        fun createTagFromBytes(vararg tag: Byte): TLVTag {
            validateTag(tag)
            return TLVTagImpl(tag)
        }

        /**
         * When the first byte's low five bits are all set, each following byte must have bit 0x80
         * set except the last, which must have it clear: 9F 01 passes, 9F 81 throws. Any other
         * first byte must stand alone.
         */
        private fun validateTag(tag: ByteArray) {
            if (tag.isEmpty()) {
                throw TLVException("tag bytes is empty")
            }
            if (tag[0] maskByte 0x1F == 0x1F) {
                for (i in 1 until tag.size) {
                    if (tag[i] maskByte 0x80 != 0x80) {
                        if (i != tag.size - 1) {
                            throw TLVException("Invalid data in tag bytes(0X${tag.toHexString()})")
                        }
                        continue
                    }
                    if (i == tag.size - 1) {
                        throw TLVException("Tag is missing bytes(0X${tag.toHexString()})")
                    }
                }
            } else if (tag.size > 1) {
                throw TLVException("Invalid data in tag bytes(0X${tag.toHexString()})")
            }
        }

        /**
         * Lengths up to 127 fit in one byte; larger ones use the long form, e.g. 200 becomes 81
         * C8.
         */
        fun encodeLength(len: Int): ByteArray =
            if (len <= 0x7F) {
                byteArrayOf(
                    len.toByte()
                )
            } else {
                ByteArrayOutputStream().apply {
                    var l = len
                    while (l > 0) {
                        write(l and 0xFF)
                        l = l ushr 8
                    }
                }.toByteArray().reversedArray().let {
                    // long form: 0x80 | number of length bytes, followed by the length bytes
                    byteArrayOf(
                        (it.size or 0x80).toByte(),
                        *it
                    )
                }
            }

        /**
         * An offset or length outside the array makes ByteBuffer.wrap throw
         * IndexOutOfBoundsException.
         */
        fun parse(bytes: ByteArray, offset: Int = 0, length: Int = bytes.size - offset): TLVObject =
            ByteBuffer.wrap(bytes, offset, length).run {
                val reader = TLVReader(this)
                reader.readObject()
            }

        fun createObject(): TLVObject =
            TLVObjectImpl()

        fun createObjectFrom(vararg pairs: Pair<Int, TLVBean>): TLVObject =
            createObject().apply {
                pairs.forEach { (tag, value) -> set(tag, value) }
            }

        /**
         * Arrays among the values are spliced in as their nodes rather than nested.
         */
        fun createArray(vararg values: TLVBean): TLVArray =
            TLVArrayImpl().addAll(*values)

    }

}

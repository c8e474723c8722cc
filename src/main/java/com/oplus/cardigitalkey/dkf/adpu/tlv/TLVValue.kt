/*
 * Declares the primitive TLV value contract and a shared empty value that stands for zero-length
 * or absent content. It also holds the length-byte masks that TLVReader.readLength uses to choose
 * between the short and long length forms.
 */
package com.oplus.cardigitalkey.dkf.adpu.tlv

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.charset.Charset

/**
 * BER-TLV Value
 */
sealed interface TLVValue : TLVBean, TLVNode {

    fun asShort(): Short

    fun asInt(): Int

    fun asLong(): Long

    fun asString(charset: Charset): String

    override fun asTLVValue(): TLVValue = this

    companion object {

        /**
         * This single empty instance is what TLVObjectImpl.get returns for missing tags and what
         * readValue returns for a zero length.
         */
        internal val empty: TLVValue = EmptyValue

        /**
         * TAG长度的第一个字节(高位始终为0)
         */
        const val MASK_VALUE_LENGTH = 0x7F

        /**
         * 是否存在TAG长度的第一个字节的高位 LENGTH的第一个字节的b8为0，说明这个只用一个字节表示TLV中VALUE的长度
         * LENGTH的第一个字节的b8为1，则LENGTH的第一个字节表示后面有多少个字节用来表示VALUE的长度
         */
        const val MASK_VALUE_LENGTH_TAG = 0x80
    }

    /**
     * Every numeric accessor returns zero and asString returns an empty string. asTLVObject
     * returns a newly created object on each call, so anything written into it is not kept.
     */
    private object EmptyValue : TLVValue {

        private val EMPTY_BYTE_ARRAY = ByteArray(0)

        override fun asInt(): Int = 0

        override fun asShort(): Short = 0

        override fun asLong(): Long = 0L

        override fun asString(charset: Charset): String = ""

        override fun asByteArray(): ByteArray = EMPTY_BYTE_ARRAY

        override fun asByteBuffer(): ByteBuffer = super.asByteBuffer()

        override fun asTLVObject(): TLVObject = TLV.createObject()

        override fun asTLVValue(): TLVValue = super.asTLVValue()

        override fun plus(bean: TLVBean): TLVArray = super.plus(bean)

        /**
         * Writes only the tag followed by the encoded length 0, with no value bytes.
         */
        override fun writeTLVElement(out: ByteArrayOutputStream, tag: TLVTag) {
            // 写入TAG，LENGTH为0，没有VALUE
            out.write(tag.asByteArray())
            out.write(TLV.encodeLength(0))
        }

    }

}

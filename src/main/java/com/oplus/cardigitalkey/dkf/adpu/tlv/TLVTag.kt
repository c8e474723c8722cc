/*
 * Defines the BER-TLV tag contract: numeric and byte forms of the tag, plus its class and its
 * primitive or constructed kind, all derived from the first tag byte. The mask constants are also
 * used by TLVReader to detect multi-byte tags.
 */
package com.oplus.cardigitalkey.dkf.adpu.tlv

import java.io.Serializable

/**
 * BER-TLV Tag
 *
 * 一个标签字节包含两个高位和一个五比特代码字段。 第一个高位b8和b7用于定义标签的类别。
 * 第二个高位b6用于表示元素是否为复杂元素，并指示是否有更多的标签字节要跟随。
 */
sealed interface TLVTag : TLV, Serializable {

    fun asInt(): Int

    fun asByteArray(): ByteArray

    fun getTagType(): TLVTagType

    fun getStructType(): TLVTagStructType

    companion object {

        /**
         * TAG类型的mask 两个高位b8和b7
         */
        const val MASK_TAG_TYPE = 0xC0

        /**
         * 值为0 表示基本数据元素，值为1 表示复杂结构的数据元素
         */
        const val MASK_TAG_STRUCT_TYPE = 0x20

        /**
         * 值为1表示还有更多的标签字节要跟随，值为0 这个字节是最后一个标签字节
         */
        const val MASK_TAG_LENGTH_2 = 0x80

        /**
         * 低5bit 表示TAG的长度
         */
        const val MASK_TAG_LENGTH = 0x1F

    }

    /**
     * BER-TLV Tag的类型
     */
    enum class TLVTagType(private val mask: Int) {
        GENERIC(0),
        APPLICATION(0x40),
        CONTEXT_SENSITIVE(0x80),
        PROPRIETARY(0xC0);

        companion object {
            /**
             * Compares the first byte's top two bits with each constant's mask. The four masks
             * cover all four bit patterns; for example, 0x9F gives 0x80, which is
             * CONTEXT_SENSITIVE.
             */
            fun fromByte(byte: Byte): TLVTagType {
                values().forEach {
                    if (byte.maskByte(MASK_TAG_TYPE) == it.mask) {
                        return it
                    }
                }
                return GENERIC
            }
        }
    }

    /**
     * BER-TLV Tag的结构类型
     */
    enum class TLVTagStructType(private val mask: Int) {
        /**
         * 基本数据标签
         */
        BASE_DATA_TAG(0),

        /**
         * 结构化的数据标签
         */
        STRUCT_DATA_TAG(MASK_TAG_STRUCT_TYPE);

        companion object {
            /**
             * If bit 0x20 of the first byte is set, the tag is structured, as with 0x70; 0x9F has
             * that bit clear, so it is a base data tag.
             */
            fun fromByte(byte: Byte): TLVTagStructType {
                values().forEach {
                    if (byte.maskByte(MASK_TAG_STRUCT_TYPE) == it.mask) {
                        return it
                    }
                }
                return BASE_DATA_TAG
            }
        }
    }
}

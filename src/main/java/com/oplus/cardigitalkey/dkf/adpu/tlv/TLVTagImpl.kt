/*
 * Holds a TLV tag's raw bytes, classifies its struct and tag type once from the first byte, and
 * compares tags by byte content.
 */
package com.oplus.cardigitalkey.dkf.adpu.tlv

internal data class TLVTagImpl(
    private val tagBytes: ByteArray
) : TLVTag {

    private val tagType: TLVTag.TLVTagType

    private val structType: TLVTag.TLVTagStructType

    init {
        // An empty tag has no first byte to classify, so it falls back to GENERIC and
        // BASE_DATA_TAG.
        if (tagBytes.isEmpty()) {
            tagType = TLVTag.TLVTagType.GENERIC
            structType = TLVTag.TLVTagStructType.BASE_DATA_TAG
        } else {
            structType = TLVTag.TLVTagStructType.fromByte(tagBytes[0])
            tagType = TLVTag.TLVTagType.fromByte(tagBytes[0])
        }
    }

    override fun getStructType(): TLVTag.TLVTagStructType = structType

    override fun getTagType(): TLVTag.TLVTagType = tagType

    override fun asByteArray(): ByteArray = tagBytes

    override fun asInt(): Int {
        var result = 0
        // Bytes fold in big-endian order, each shifting earlier ones left 8 bits; past four bytes
        // the leading ones shift out of the Int.
        tagBytes.indices.forEach { index ->
            result = result shl 8 or tagBytes[index].maskByte(0xFF)
        }
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true

        if (other !is TLVTag) return false

        // Matches any TLVTag implementation holding the same bytes, in line with the content-based
        // hashCode.
        if (!tagBytes.contentEquals(other.asByteArray())) return false

        return true
    }

    override fun hashCode(): Int {
        return tagBytes.contentHashCode()
    }
}

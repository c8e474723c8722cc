/*
 * Parses BER-TLV bytes from a ByteBuffer into TLV objects and values. readObject loops over
 * top-level tag and length pairs. readNode recurses into constructed tags and reads primitive tags
 * as raw bytes. readTag and readLength decode the single-byte and multi-byte forms. Every method
 * advances the same buffer position, so each element must be read in tag, length, value order.
 */
package com.oplus.cardigitalkey.dkf.adpu.tlv

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer

class TLVReader(data: ByteBuffer) {

    /**
     * The buffer is used as passed in, not duplicated, so reading moves the caller's buffer
     * position.
     */
    private val buffer: ByteBuffer = data

    fun hasRemaining(): Boolean {
        return buffer.hasRemaining()
    }

    fun readNode(tag: TLVTag, targetLength: Int): TLVNode {
        // A primitive tag's value is taken as raw bytes and is not parsed any further.
        if (tag.getStructType() == TLVTag.TLVTagStructType.BASE_DATA_TAG) {
            return readValue(targetLength)
        }

        val tlvObject: TLVObject = TLV.createObject()
        // A constructed tag with length 0 yields an empty object and reads nothing.
        if (targetLength > 0) {
            // This snapshot of remaining bytes lets the loop measure how many bytes the children
            // have consumed so far.
            val remaining = buffer.remaining()
            do {
                val diffTag = readTag() // 获取TAG
                val diffTagTargetLength = readLength() // 获取LENGTH

                // 读取TAG的VALUE，TAG的VALUE有可能为空，当嵌套的TAG为0时会出现这种情况，比如0x00
                val diffTagValue = if (diffTagTargetLength == 0) {
                    TLVValue.empty
                } else {
                    readNode(diffTag, diffTagTargetLength)
                }
                // The child is assigned through set, and for TLVObjectImpl that call combines
                // repeated child tags into an array.
                tlvObject[diffTag] = diffTagValue
            } while (remaining - buffer.remaining() < targetLength) // 检查是否已经全部读完了
            // The loop stops as soon as the consumed count reaches targetLength, so only an
            // overrun can reach this check. For example, a declared length of 4 whose last child
            // ends at byte 5 throws.
            if (remaining - buffer.remaining() != targetLength) {
                throw TLVException("read tag(0X${tag.asByteArray().toHexString()}) element error, targetLength(${targetLength}) != readObjectLength(${remaining - buffer.remaining()}) $remaining ${buffer.remaining()}")
            }
        }
        return tlvObject
    }

    /**
     * A length of 0 consumes no bytes and returns the empty value.
     */
    fun readValue(targetLength: Int): TLVValue = if (targetLength == 0) {
        // LENGTH为0，VALUE为空
        TLVValue.empty
    } else {
        TLV.createValue(readBytes(targetLength))
    }

    fun readObject(): TLVObject {
        val tlvObject: TLVObject = TLV.createObject()
        // 获取TAG的TLV结构。当BUFFER有多个TLV结构的TAG时，需要先获取下一个tag的TLV结构。
        while (hasRemaining()) {
            val tag = readTag()
            val targetLength = readLength()
            tlvObject[tag] = readNode(tag, targetLength)
        }
        return tlvObject
    }

    fun readLength(): Int {
        // If the first byte's high bit is clear, that byte is the length itself; 0x05 gives a
        // length of 5. If the high bit is set, the low seven bits give the number of length bytes
        // that follow; 0x82 means two bytes follow.
        val lengthLevelAByte = buffer.get()
        return if (lengthLevelAByte.maskByte(TLVValue.MASK_VALUE_LENGTH_TAG) == TLVValue.MASK_VALUE_LENGTH_TAG) {
            // LENGTH的第一个字节的b8为1，则LENGTH的第一个字节表示后面有多少个字节用来表示VALUE的长度
            val valueLengthBytes = lengthLevelAByte.maskByte(TLVValue.MASK_VALUE_LENGTH)
            // This check ensures the buffer holds every byte of the length field before they are
            // read.
            if (valueLengthBytes > buffer.remaining()) {
                throw TLVException("read length error, targetLength(${valueLengthBytes}) > dataLength(${buffer.remaining()})")
            }
            val lengthLevelBBytes = ByteArray(valueLengthBytes)
            buffer.get(lengthLevelBBytes)
            lengthLevelBBytes.toInt()
        } else {
            // LENGTH的第一个字节的b8为0，说明这个只用一个字节表示TLV中VALUE的长度
            lengthLevelAByte.maskByte(0xFF)
        }
    }

    fun readTag(): TLVTag {
        val tagLevelAByte = buffer.get()

        // If all five low bits are set, the tag continues into more bytes. For example, 0x9F has
        // its low five bits all set, so a following 0x36, with its high bit clear, ends the tag as
        // 9F 36.
        val maskTLVTag = tagLevelAByte.maskByte(TLVTag.MASK_TAG_LENGTH)
        return if (maskTLVTag == TLVTag.MASK_TAG_LENGTH) {
            // 值为11111 表示这个标签的标签号由两个或更多个字节来编码
            val tagBytes = ByteArrayOutputStream()
            tagBytes.write(tagLevelAByte.maskByte(0xFF))
            // The loop continues while each new byte has its high bit set and input remains;
            // reaching the end of the buffer ends the tag without an error.
            do {
                val tagLevelBByte = buffer.get()
                tagBytes.write(tagLevelBByte.maskByte(0xFF))
                // 最高位为1，表示还有更多的标签字节要跟随，为0则是最后一个标签字节
            } while (tagLevelBByte.maskByte(TLVTag.MASK_TAG_LENGTH_2) == TLVTag.MASK_TAG_LENGTH_2 && buffer.hasRemaining())
            val tagLength = tagBytes.toByteArray()

            TLV.createTagFromBytes(*tagLength)
        } else {
            // 值为00000～11110 表示这就是标签号
            TLV.createTagFromBytes(tagLevelAByte)
        }
    }

    fun readBytes(targetLength: Int): ByteArray {
        // This check throws a TLVException with both lengths instead of letting ByteBuffer.get
        // fail.
        if (buffer.remaining() < targetLength) throw TLVException("read value error, targetLength(${targetLength}) > dataLength(${buffer.remaining()})")
        val valueByteArray = ByteArray(targetLength)
        buffer.get(valueByteArray)
        return valueByteArray
    }
}

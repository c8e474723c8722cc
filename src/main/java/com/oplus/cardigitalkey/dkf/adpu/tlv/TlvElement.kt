/*
 * Represents one BER-style tag-length-value element, built either from a tag plus raw bytes or
 * from a tag plus a child list, or parsed out of a byte buffer at an offset. Parsing reads a one-
 * or two-byte tag, then a short or long length field, then copies the value bytes. For constructed
 * tags it also parses those bytes into a TlvElementList, which constructs a TlvElement for each
 * child. totalLength grows as each part is read and ends as the element's full encoded size, which
 * the list uses to step to the next element.
 */
package com.oplus.cardigitalkey.dkf.adpu.tlv

import com.oplus.cardigitalkey.utils.ByteUtils
import com.oplus.cardigitalkey.utils.Logger2
import com.oplus.cardigitalkey.utils.TlvTags
import kotlin.experimental.and

class TlvElement {

    /**
     * Widens the single tag byte to an array so it can be compared by content with the end-marker
     * tag array.
     */
    private fun isEndMarker(tag: Byte): Boolean {
        val tagBytes: ByteArray = tag.toByteArray2()
        val otherTag: ByteArray = TlvTags.getTAG_END_MARKER()

        return tagBytes.contentEquals(otherTag) // 比较数组内容
    }

    // 获取 TAG 的字节数组
    var tag: ByteArray = ByteArray(0)
        private set

    private val constructedMask: Byte = 0x20 // Bits b6(0010 0000) - 构造标志位

    private val sequenceTag: Byte = 0x30 // 表示一个 TLV 序列

    /**
     * Size of tag, length field and value together; while parsing it also serves as the read
     * offset relative to index.
     */
    var totalLength: Int = 0
        private set
    private var lengthBytes: ByteArray = ByteArray(0) // length的ByteArray形式
    var value: ByteArray? = null    // 若非构造TLV结构的 具体数值 -> 原始数据的副本 修改副本的数据不会影响原始数据
        private set

    var children: TlvElementList? = null // 若为TLV结构的嵌套，则 涉及到的子 TLV -> 引用传递 修改引用不会改变原始引用但是会影响实际的数据
        private set

    /**
     * The length field is derived from the value size, e.g. a 200-byte value gets the long form 81
     * C8, and totalLength becomes tag size + 2 + 200.
     */
    constructor(tag: ByteArray, value: ByteArray) {
        this.tag = tag
        this.lengthBytes = encodeLength(value.size)
        this.value = value.copyOf() // 深拷贝 -> 拷贝值本身
        this.totalLength = this.tag.size + this.lengthBytes.size + value.size
    }

    /**
     * Keeps the list by reference, so later changes to its elements show up in encode, but the
     * length bytes stay as computed here from list.totalLength.
     */
    constructor(tag: ByteArray, list: TlvElementList) {
        this.tag = tag
        this.lengthBytes = encodeLength(list.totalLength)
        this.children = list // 浅拷贝 -> 拷贝指向值本身的引用
        this.totalLength = this.tag.size + this.lengthBytes.size + list.totalLength
    }

    companion object {

    }

    /**
     * Parses the element starting at data[index]; e.g. 5F 20 02 AA BB gives tag 5F20, length 2,
     * value AABB and totalLength 5.
     */
    constructor(data: ByteArray, index: Int) {
        // When the low five bits are all set, the tag is taken as two bytes; only one following
        // byte is read.
        if ((data[index + this.totalLength].and(0x1F)) == 0x1F.toByte()) {
            // TAG 若为多字节标签，需额外读取一个字节
            this.tag = byteArrayOf(
                    data[index + this.totalLength],
                    data[index + this.totalLength + 1]
            )
            this.totalLength += 2
        } else {
            // TAG 单字节标签
            this.tag = byteArrayOf(data[index])
            this.totalLength++
        }

        // 计算长度 length -> 可能为短类型或者长类型
        val length: Int
        // Masking with 0x80 isolates the top bit; when it is set, the low seven bits give the
        // count of length bytes that follow.
        if ((data[index + this.totalLength].and(0x7F.inv().toByte())) == 0x80.toByte()) { // 使用掩码将最高位过滤掉 进而判断是短类型还是长类型
            // 此部分尚未处理被1的溢出情况
            // 长字节长度编码
            val numLengthBytes: Byte = data[index + this.totalLength].and(0x7F.toByte())
            // Caps the count at four so the decoded length fits in an Int.
            if (numLengthBytes > 4) {
                throw ArrayIndexOutOfBoundsException("TLV length field too long: $numLengthBytes bytes")
            }
            this.lengthBytes = ByteUtils.copyRange(data, index + this.totalLength, this.totalLength + index + numLengthBytes)
            // 解析长字节长度 -> 将刚才的二进制转化为根字节
            length = (1..numLengthBytes).fold(0) { sum, idx ->
                sum + (lengthBytes[idx].toUByte().toInt() shl (8 * (numLengthBytes - idx)))
            }.toInt()
            // Advances past the count byte plus the length bytes it announced.
            this.totalLength += numLengthBytes + 1
        } else {
            this.lengthBytes = byteArrayOf(data[index + this.totalLength])
            length = lengthBytes[0].toUByte().toInt()
            this.totalLength++
        }
        Logger2.logDebug("TlvElement","mTAG is ${ByteUtils.toHex(tag)}")
        Logger2.logDebug("TlvElement","mLength is ${ByteUtils.toHex(lengthBytes)}")
        Logger2.logDebug("TlvElement","length is $length")

        // Widening to Long keeps the bounds sum from overflowing before it is compared with
        // data.size.
        if (length < 0 || index.toLong() + this.totalLength + length > data.size) {
            throw ArrayIndexOutOfBoundsException("TLV length $length exceeds available data")
        }

        // A zero length leaves both value and children null.
        if (length == 0){
            this.totalLength += length
            return
        }


        // 解析值
        if ((data[index].and(this.constructedMask) == this.constructedMask) &&   // 为构造型数据
            data[totalLength + index] != sequenceTag && !isEndMarker(data[index])  // 不为 序列 或 结束标记
        ) {
            // A failure while parsing the nested list is logged and swallowed, so value stays set
            // and children stays null.
            try {
                this.value = data.copyOfRange(index + totalLength, index + totalLength + length)
                this.children = TlvElementList(data.copyOfRange(index + this.totalLength, index + this.totalLength + length))
            } catch (e : ArrayIndexOutOfBoundsException) {
                Logger2.logError("TlvElement","ArrayIndexOutOfBoundsException: $e")
                // 处理数组越界异常
            }
        } else {    // 为基本型数据
            // 对基本型数据作复制 即 深拷贝
            this.value = data.copyOfRange(index + this.totalLength, index + this.totalLength + length)
        }

        // 更新总长度
        this.totalLength += length
    }

    /**
     * Uses the short form for lengths up to 127; otherwise writes 0x80 ORed with the byte count,
     * followed by the length big-endian, e.g. 300 becomes 82 01 2C.
     */
    fun encodeLength(length: Int): ByteArray {
        if (length <= 0x7F) {
            // 若 length 不大于 127 -> 则直接返回 单字节长度
            return byteArrayOf(length.toByte())
        }
        // 需要更多个字节
        var len: Int = length
        var numLengthBytes = 0
        while (len != 0) { // 统计该 len 需要多少字节去表示
            numLengthBytes++
            len /= (1 shl 8)
        }
        val res = ByteArray(1 + numLengthBytes)
        res[0] = (0x80 or numLengthBytes).toByte() // 第一个字节标识长度
        len = length
        // Fills from the last byte backwards, writing the least significant byte first.
        for (i in 1..numLengthBytes) { // 为 Length 赋值
            res[numLengthBytes - i + 1] = (len % (1 shl 8)).toByte()
            len /= (1 shl 8)
        }
        return res
    }

    val childList: TlvElementList?
        get() = children

    val tagBytes: ByteArray
        get() = tag

    val valueBytes: ByteArray?
        get() = value

    /**
     * Rebuilds the bytes from the stored tag and lengthBytes. When both are set, as on a parsed
     * constructed element, children take precedence over value.
     */
    fun encode(): ByteArray {
        val tag = this.tag
        val length = lengthBytes
        var encodedData = ByteArray(0)

        if (children != null) {
            encodedData += tag + length
            for (tlvElement in children?.elements!!) {
                if (tlvElement != null) {
                    encodedData += tlvElement.encode()
                }
            }
        } else {
            encodedData += tag + length
            if (value != null) {
                encodedData += value!!
            }
        }

        return encodedData
    }

    /**
     * Produces a JSON-like debug string; here value is preferred over children, the opposite of
     * encode.
     */
    override fun toString(): String {
        return "{\"TAG:${ByteUtils.toHex(tag)}\", \"Length:${ByteUtils.toHex(lengthBytes)}\", \"Content:${
            if (value != null) {
               ByteUtils.toHex(value!!)
            } else if (children != null) {
                children.toString()
            } else {
                ""
            }
        }\"}"
    }
}

/*
 * Provides byte-array helpers: conversions between big-endian byte arrays, integers, hex and UTF-8
 * text, plus random bytes and digits, prefix and suffix checks, inclusive range copies and block
 * padding. All functions are stateless companion members. Those that accept null return 0, null or
 * an empty string for it, while hexToBytes leaves bad hex to BouncyCastle's Hex decoder.
 */
package com.oplus.cardigitalkey.utils

import org.bouncycastle.util.encoders.Hex
import java.math.BigInteger
import java.nio.charset.Charset
import java.security.SecureRandom

class ByteUtils {

    companion object {

        /**
         * 把 int 数组转换成 byte 数组
         */
        fun intsToBytes(vararg ints: Int): ByteArray {
            val result = ByteArray(ints.size)
            for (i in ints.indices) {
                result[i] = ints[i].toByte()
            }
            return result
        }

        /**
         * 把整数转换成 指定的字节数的byte[]数组
         */
        fun intToBytes(num: Int, size: Int): ByteArray {
            val result = ByteArray(size)
            var value = num
            var i = 0

            for (j in 0 until size) {
                result[j] = 0;
            }

            while (value != 0 && i < size) {
                result[size - 1 - i] = (value % 256).toByte()
                value /= 256
                i++
            }

            return result
        }

        /**
         * 把字节数组转换为整数
         */
        fun bytesToInt(byteArray: ByteArray): Int {
            // A big-endian fold that treats each byte as unsigned; for example, 01 02 gives 258.
            // Beyond 4 bytes the high bytes overflow out of the Int, and an empty array gives 0.
            return byteArray.fold(0) { acc, byte ->
                acc * 256 + (byte.toInt() and 0xFF)
            }
        }

        /**
         * 字节数组转无符号int
         */
        fun bytesToUnsignedInt(bytes: ByteArray?): Int {
            if (bytes == null) return 0
            var value = 0
            for (i in bytes.indices) {
                // Gives the same big-endian value as bytesToInt for up to 4 bytes; for example, FF
                // FF gives 65535.
                value += (bytes[i].toInt() and 0xFF) shl ((bytes.size - 1 - i) * 8)
            }
            return value
        }

        /**
         * 按照utf8 转码 后在换成字符串
         */
        fun bytesToUtf8String(bytes: ByteArray?): String? {
            if (bytes == null) return null
            val stringResult = String(bytes, charset = Charset.forName("UTF-8"))
            // 使用正则表达式
            return stringResult.replace(Regex(""), "")
        }

        /**
         * 把字节数组变成十六进制
         */
        fun toHex(bytes: ByteArray?): String {
            if (bytes == null) return ""
            return Hex.toHexString(bytes)
        }

        /**
         * 随机生成指定 len 个 byte数字
         */
        fun randomBytes(len: Int): ByteArray {
            val bytes = ByteArray(len)
            SecureRandom().nextBytes(bytes)
            return bytes
        }

        /**
         * 拼接两段字节数组
         */
        fun concat(left: ByteArray, right: ByteArray): ByteArray {
            val concatenated = ByteArray(left.size + right.size)
            System.arraycopy(left, 0, concatenated, 0, left.size)
            System.arraycopy(right, 0, concatenated, left.size, right.size)
            return concatenated
        }

        /**
         * 把十六进制字符串转换成字节
         */
        fun hexToBytes(str: String): ByteArray {
            // An odd-length string gets a leading 0 so it decodes; for example, abc becomes 0a bc.
            return if (str.length % 2 == 0) {
                Hex.decode(str)
            } else {
                Hex.decode("0$str")
            }
        }

        /**
         * 随机生成指定 len 个数字的字符串
         */
        fun randomDigits(len: Int): String {
            var result = ""
            val random = SecureRandom()
            for (i in 0 until len) {
                // Appends one character per position, offset from ASCII '0' by random.nextInt(9);
                // a len of 0 or less gives an empty string.
                result = result + (random.nextInt(9) % 10 + (0x30)).toChar()
            }
            return result
        }

        /**
         * 判断字节数组中 sub是否是以指定 sub 开头 【坐标】
         */
        fun startsWith(target: ByteArray, slice: ByteArray): Boolean {
            // An empty slice never matches, and neither can a slice longer than target.
            if (slice.isEmpty() || slice.size > target.size) {
                return false
            }
            for (i in slice.indices) {
                if (slice[i] != target[i]) {
                    return false
                }
            }
            return true
        }

        /**
         * 判断字节数组中 sub是否是以指定 sub 结尾 【坐标】
         */
        fun endsWith(target: ByteArray, slice: ByteArray): Boolean {
            if (slice.isEmpty() || slice.size > target.size) return false

            for (i in slice.indices) {
                if (slice[slice.size - 1 - i] != target[target.size - 1 - i]) return false
            }
            return true
        }

        /**
         * 拷贝指定范围数组
         */
        fun copyRange(target: ByteArray, from: Int, to: Int): ByteArray {
            // The to index is inclusive, so (1, 3) copies 3 bytes. Reversed or out-of-range bounds
            // give an empty array instead of throwing.
            if (to < from || to >= target.size || from < 0) return byteArrayOf()

            val newByteArray = ByteArray(to - from + 1)
            for (i in from.rangeTo(to)) {
                newByteArray[i - from] = target[i]
            }
            return newByteArray
        }

        /**
         * 以 0x80 开头、其后补 0，填充到 16 字节的整数倍
         */
        fun padTo16Bytes(input: ByteArray): ByteArray {
            val originalLength = input.size
            val blockSize = 16
            // The outer % 16 means an exact multiple needs no padding. For example, 20 bytes get
            // 12 padding bytes (0x80 then 11 zeros) to reach 32, while 16 bytes stay 16 with no
            // 0x80 marker and empty input stays empty.
            val paddingNeeded = (blockSize - (originalLength % blockSize)) % blockSize // 计算填充长度
            val paddedLength = originalLength + paddingNeeded
            val padded = ByteArray(originalLength + paddingNeeded)

            System.arraycopy(input, 0, padded, 0, originalLength)
            if (paddingNeeded > 0) {
                padded[originalLength] = 0x80.toByte() // 第一个填充字节为 0x80
            }
            // 其余字节保持为 0（已经默认初始化为 0）
            for (i in originalLength + 1 until paddedLength) {
                padded[i] = 0
            }
            return padded
        }

        /**
         * 把 BigInteger 转byte 如果超出size 部分直接剔除
         */
        fun toFixedLengthBytes(num: BigInteger, size: Int = 32): ByteArray {
            // toByteArray returns minimal two's complement and may carry a leading sign byte. For
            // example, 2^255 yields 33 bytes starting 00 80, which the first branch trims to 32;
            // shorter values are left-padded with zeros.
            val byteArray = num.toByteArray()
            return when {
                byteArray.size > size -> {
                    // 如果字节数组长度大于目标长度，截取末尾 size 个字节
                    byteArray.copyOfRange(byteArray.size - size, byteArray.size)
                }

                byteArray.size < size -> {
                    // 如果字节数组长度小于目标长度，左侧填0
                    val paddedArray = ByteArray(size - byteArray.size) { 0 }
                    paddedArray + byteArray
                }

                else -> {
                    // 如果长度刚好为目标长度，直接返回
                    byteArray
                }
            }
        }
    }
}

/*
 * Derives key material with BouncyCastle's counter-mode KDF, using AES-CMAC as the PRF.
 * deriveKeyWithHeader builds a fixed 15-byte prefix and passes it to deriveBytes, with the
 * caller's context as the suffix. deriveBytes then runs the generator. ByteConstants holds four
 * byte values with Java-facing getters.
 */
package com.oplus.cardigitalkey.utils

import java.io.ByteArrayOutputStream
import java.io.IOException
import org.bouncycastle.crypto.generators.KDFCounterBytesGenerator
import org.bouncycastle.crypto.macs.CMac
import org.bouncycastle.crypto.params.KDFCounterParameters
import org.bouncycastle.crypto.engines.AESEngine

class KdfUtil {
    companion object{
        /**
         * 对 key 执行 KDF 派生
         *
         * @param key             输入密钥
         * @param derivationParam 派生参数
         * @param context         派生数据
         * @param derivationLen   派生后长度（字节）
         * @return 派生后的字节数组
         */
        fun deriveKeyWithHeader(
            key: ByteArray,
            derivationParam: Byte,
            context: ByteArray,
            derivationLen: Int
        ): ByteArray{
            // 构造前缀 header
            val inputData: ByteArray
            val baos = ByteArrayOutputStream()
            try {
                // The header is 11 zero bytes, derivationParam, 0x00, then the output length in
                // bits as two big-endian bytes. For derivationLen 16, bits is 128, so the last two
                // bytes are 00 80.
                baos.write(ByteArray(11) {0})
                baos.write(derivationParam.toInt())
                baos.write(0x00)
                val bits = derivationLen * 8
                baos.write((bits shr 8) and 0xFF)
                baos.write(bits and 0xFF)
                inputData = baos.toByteArray()
            } catch (e: IOException) {
                throw RuntimeException(e)
            }
            return deriveBytes(
                key,
                inputData,
                context,
                derivationLen
            )
        }

        fun deriveBytes(
            key: ByteArray,
            kdfInputData: ByteArray,
            kdfInputData2: ByteArray,
            kdfOutLen: Int
        ): ByteArray {
            val cmac = CMac(AESEngine())
            val generator = KDFCounterBytesGenerator(cmac)

            // An 8-bit counter is placed between prefix and suffix in each CMAC input, which caps
            // output at 255 blocks of 16 bytes, 4080 bytes in all. The key must be a valid AES key
            // length.
            val params = KDFCounterParameters(
                key,
                kdfInputData,
                kdfInputData2,
                8
            )

            generator.init(params)

            val out = ByteArray(kdfOutLen)
            generator.generateBytes(out, 0, out.size)

            return out
        }

    }


    /**
     * Each getter only returns its matching const, so Java callers can read the values as static
     * calls.
     */
    class ByteConstants {
        companion object {
            const val firstValue: Byte = 0x01
            const val secondValue: Byte = 0x04
            const val thirdValue: Byte = 0x06
            const val fourthValue: Byte = 0x07

            @JvmStatic
            fun getFirstValue(): Byte {
                return firstValue
            }

            @JvmStatic
            fun getSecondValue(): Byte {
                return secondValue
            }

            @JvmStatic
            fun getThirdValue(): Byte {
                return thirdValue
            }

            @JvmStatic
            fun getFourthValue(): Byte {
                return fourthValue
            }
        }

    }
}

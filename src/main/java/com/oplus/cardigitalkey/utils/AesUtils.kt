/*
 * Wraps AES operations behind static companion functions, using three back ends: the CryptoEngine
 * library for GCM, the JCA Cipher and Mac classes for CTR, ECB, CBC and CMAC, and BouncyCastle
 * engines for block, CBC, GCM and CMAC work. Most functions take raw key bytes and keep no state.
 * The exception is the Android KeyStore alias DigitalKey, which getOrCreateKey creates on first
 * use and both KeyStore functions share. Validation failures in the GCM helpers are logged through
 * Logger2 and reported as null, while most other helpers let cipher exceptions propagate to the
 * caller.
 */
package com.oplus.cardigitalkey.utils

import android.annotation.SuppressLint
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import com.allawn.cryptography.entity.CryptoParameters
import com.allawn.cryptography.entity.EncryptResult
import crypto.CryptoEngine
import org.bouncycastle.crypto.BufferedBlockCipher
import org.bouncycastle.crypto.engines.AESEngine
import org.bouncycastle.crypto.macs.CMac
import org.bouncycastle.crypto.modes.CBCBlockCipher
import org.bouncycastle.crypto.modes.GCMBlockCipher
import org.bouncycastle.crypto.paddings.ISO7816d4Padding
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher
import org.bouncycastle.crypto.params.KeyParameter
import org.bouncycastle.crypto.params.ParametersWithIV
import java.nio.charset.StandardCharsets
import java.security.KeyStore
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.BadPaddingException
import javax.crypto.Cipher
import javax.crypto.IllegalBlockSizeException
import javax.crypto.KeyGenerator
import javax.crypto.Mac
import javax.crypto.NoSuchPaddingException
import javax.crypto.SecretKey
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException

class AesUtils {
    companion object {

        /**
         * aes gcm 加密
         */
        fun aesGcmEncrypt(text: ByteArray, key : ByteArray, algorithm : String, iv : ByteArray, tagLength: Int) : ByteArray? {
            val parameters = CryptoParameters.Builder()
            val algorithmEnum : CryptoParameters.AlgorithmEnum
            // Both accepted names select the same AES_GCM_NoPadding mode. The name only decides
            // the required key length: 16 bytes for AEAD_AES_128_GCM and 32 for AEAD_AES_256_GCM,
            // so a 32-byte key with the 128 name is rejected here.
            if(algorithm  == "AEAD_AES_128_GCM"){
                algorithmEnum = CryptoParameters.AlgorithmEnum.AES_GCM_NoPadding
                if (key.size != 128 / 8) {
                    Logger2.error("AesUtil", "aesGcmEncrypt Unsupported key size: ${key.size} bytes (should be ${128 / 8})")
                    return null
                }
            }else if(algorithm  == "AEAD_AES_256_GCM") {
                algorithmEnum = CryptoParameters.AlgorithmEnum.AES_GCM_NoPadding
                if (key.size != 256 / 8) {
                    Logger2.error("AesUtil", "aesGcmEncrypt Unsupported key size: ${key.size} bytes (should be ${256 / 8})")
                    return null
                }
            }else {
                Logger2.error("AesUtil", "algorithm is not supported")
                return null
            }

            // Converted to bits for setAEADTagLength; since only tagLength 16 passes the check
            // below, the engine always receives 128.
            val tagBits = tagLength * 8

            // The GCM nonce must be exactly 12 bytes; any other length returns null before the
            // engine parameters are built.
            if(iv.size != 12) {
                Logger2.error(
                    "AesUtil",
                    "aesGcmEncrypt Unsupported iv size: ${iv.size} bytes (must be 12)"
                )
                return null
            }
           if(tagLength != 16) {
                Logger2.error(
                    "AesUtil",
                    "aesGcmEncrypt Unsupported tag size: ${tagLength} bytes (must be 16)"
                )
                return null
            }


            val cryptoParams = parameters.setAlgorithm(algorithmEnum)
                .setInputData(text)
                .setKey(SecretKeySpec(key, "AES"))
                .setIv(iv)
                .setAEADTagLength(tagBits)
                .build()
            // A null result from CryptoEngine.encrypt also yields null, the same signal the
            // validation failures give, so only the log tells the causes apart.
            val result = CryptoEngine.encrypt(cryptoParams)
            return result?.cipherText()
        }

        /**
         * aes gcm 解密
         */
        fun aesGcmDecrypt(cipherTextAndTag: ByteArray?, key : ByteArray, algorithm: String,
                          iv: ByteArray, tagLength: Int): ByteArray? {
            val parameters = CryptoParameters.Builder()
            val algorithmEnum : CryptoParameters.AlgorithmEnum
            // Uses the same key, IV and tag checks as aesGcmEncrypt, so data encrypted there with
            // matching arguments passes them here.
            if(algorithm  == "AEAD_AES_128_GCM"){
                algorithmEnum = CryptoParameters.AlgorithmEnum.AES_GCM_NoPadding
                if (key.size != 128 / 8) {
                    Logger2.error("AesUtil", "aesGcmDecrypt Unsupported key size: ${key.size} bytes (should be ${128 / 8})")
                    return null
                }
            }else if(algorithm == "AEAD_AES_256_GCM") {
                algorithmEnum = CryptoParameters.AlgorithmEnum.AES_GCM_NoPadding
                if (key.size != 256 / 8) {
                    Logger2.error("AesUtil", "aesGcmDecrypt Unsupported key size: ${key.size} bytes (should be ${256 / 8})")
                    return null
                }
            }else{
                Logger2.error("AesUtil", "algorithm is not supported")
                return null
            }

            val tagBits =   tagLength * 8

            if(iv.size != 12) {
                Logger2.error(
                    "AesUtil",
                    "aesGcmDecrypt Unsupported iv size: ${iv.size} bytes (must be 12)"
                )
                return null
            }
            if(tagLength != 16){
                Logger2.error(
                    "AesUtil",
                    "aesGcmDecrypt Unsupported tag size: ${tagLength} bytes (must be 16)"
                )
                return null
            }

            val cryptoParams = parameters.setAlgorithm(algorithmEnum)
                .setInputData(cipherTextAndTag)
                .setKey(SecretKeySpec(key, "AES"))
                .setIv(iv)
                .setAEADTagLength(tagBits)
                .build()

            // The CryptoEngine.decrypt result is returned as is, with no further checks here.
            return CryptoEngine.decrypt(cryptoParams)
        }

        /**
         * Expects Base64 text of IV, then ciphertext, then tag. The first 12 bytes become the IV,
         * and the rest, tag included, goes to the checked overload with a fixed 16-byte tag. For
         * example, 40 decoded bytes give a 12-byte IV plus 12 ciphertext bytes and 16 tag bytes.
         * Fewer than 12 decoded bytes make copyOfRange throw.
         */
        fun aesGcmDecrypt(data: String, key : ByteArray,  algorithm: String): ByteArray? {
            val vss = org.bouncycastle.util.encoders.Base64.decode(data)

            val iv = vss.copyOfRange(0,12)

            val cipherTextAndTag = vss.copyOfRange(12, vss.size)
            return aesGcmDecrypt(cipherTextAndTag, key, algorithm, iv, 16)
        }

        /**
         * Input is 4 counter bytes followed by 4 CTR ciphertext bytes. The IV is the first 12
         * bytes of HashUtil.digest over the counter, so each counter value yields its own
         * keystream. The result is 4 bytes because CTR keeps the input length.
         */
        fun aesCtrDecrypt(encrypted: ByteArray, key : ByteArray): ByteArray {
            Logger2.debug("AesUtil", "decryptWithAesCtr: ${ByteUtils.toHex(encrypted)}")
            // A wrong size is only logged: fewer than 8 bytes then make copyOfRange throw, and
            // bytes past the eighth are ignored.
            if(encrypted.size != 8) {
                Logger2.error("AesUtil", "encrypted data size is invalid!")
            }
            val cctNum = encrypted.copyOfRange(0,4)
            val sum = encrypted.copyOfRange(4,8)

            val iv = HashUtil.digest(cctNum).copyOfRange(0, 12);
            val secretKeySpec = SecretKeySpec(key, "AES")
            val ivSpec = IvParameterSpec(iv)
            val cipher = Cipher.getInstance("AES/CTR/NoPadding")

            cipher.init(Cipher.DECRYPT_MODE, secretKeySpec,ivSpec)

            return cipher.doFinal(sum)
        }

        @Throws(InvalidKeyException::class, NoSuchAlgorithmException::class)
        fun computeAesCmac(data: ByteArray, key: ByteArray):ByteArray {
           // Uses the JCA provider's AESCMAC. computeMac below computes the same kind of 16-byte
           // tag through BouncyCastle's CMac.
           val mac = Mac.getInstance("AESCMAC")
            mac.init(SecretKeySpec(key,"AES"))
            return mac.doFinal(data)
        }

        @SuppressLint("GetInstanceFixDetector")
        fun encryptEcb(data: ByteArray?, key: ByteArray?): ByteArray {
            try {
                val secretKeySpec = SecretKeySpec(key, "AES")
                val cipher = Cipher.getInstance("AES/ECB/NoPadding")
                cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec)
                return cipher.doFinal(data)
            } catch (e: NoSuchAlgorithmException) {
                e.printStackTrace()
            } catch (e: NoSuchPaddingException) {
                e.printStackTrace()
            } catch (e: InvalidKeyException) {
                e.printStackTrace()
            } catch (e: IllegalBlockSizeException) {
                e.printStackTrace()
            } catch (e: BadPaddingException) {
                e.printStackTrace()
            }

            return byteArrayOf()
        }

        @Throws(
            InvalidKeyException::class,
            NoSuchAlgorithmException::class,
            BadPaddingException::class,
            IllegalBlockSizeException::class,
            NoSuchPaddingException::class
        )
        /**
         * The key is Base64 text of raw AES key bytes. No IV is supplied, so the provider picks a
         * random one, which is read back through cipher.iv. The result places the Base64
         * ciphertext first and the Base64 IV after it.
         */
        fun encryptWithAesCtrRaw(key: String?, content: String): String{
            val rawKey = Base64.getDecoder().decode(key)
            // 创建 AES 密钥规范
            val secretKeySpec=  SecretKeySpec(rawKey, "AES")
            val cipher = Cipher.getInstance("AES/CTR/NoPadding")
            cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec)
            val iv = cipher.iv
            val encryptedData = cipher.doFinal(content.toByteArray(StandardCharsets.UTF_8))
            val ivBase64 = Base64.getEncoder().encodeToString(iv)
            val encryptedDataBase64 = Base64.getEncoder().encodeToString(encryptedData)
            return encryptedDataBase64 + "" + ivBase64
        }

        @Throws(
            InvalidAlgorithmParameterException::class,
            InvalidKeyException::class,
            NoSuchAlgorithmException::class,
            BadPaddingException::class,
            IllegalBlockSizeException::class,
            NoSuchPaddingException::class
        )
        /**
         * Always starts from a 16-byte IV of zeros, so equal key and data always give equal
         * output. With NoPadding, the data length must be a multiple of 16 or doFinal throws
         * IllegalBlockSizeException.
         */
        fun aesCbcEncryptZeroIv(data: ByteArray, key: ByteArray): ByteArray {
            val cipher = Cipher.getInstance("AES/CBC/NoPadding")
            val keySpec = SecretKeySpec(key, "AES")
            val ivBytes = ByteArray(16) { 0 }
            cipher.init(Cipher.ENCRYPT_MODE, keySpec, IvParameterSpec(ivBytes))
            return cipher.doFinal(data)
        }

        /**
         * Runs AES in CBC mode, optionally with ISO 7816-4 padding (0x80 followed by zeros). The
         * iv must be 16 bytes, the AES block size, and both encryptAead and decryptAead route
         * through here.
         */
        private fun processAead(
            input: ByteArray,
            key: ByteArray,
            iv: ByteArray,
            forEncryption: Boolean,
            withPadding: Boolean
        ): ByteArray {
            // 选择底层 cipher（是否带 Padding）
            val baseEngine = if (withPadding) {
                // Padded variant: encryption always adds 1 to 16 bytes, so 20 bytes become 32 and
                // 16 bytes also become 32; decryption strips the padding again.
                PaddedBufferedBlockCipher(CBCBlockCipher(AESEngine()), ISO7816d4Padding())
            } else {
                // Unpadded variant: input must be a multiple of 16 bytes, otherwise doFinal
                // throws.
                BufferedBlockCipher(CBCBlockCipher(AESEngine()))
            }

            // 初始化（密钥 + IV）
            baseEngine.init(
                forEncryption,
                ParametersWithIV(KeyParameter(key), iv)
            )

            // 预估输出长度
            val maxOutput = baseEngine.getOutputSize(input.size)
            // getOutputSize is an upper bound. On padded decryption it still counts the padding
            // that doFinal strips, which is why the result is trimmed to the final offset.
            val output = ByteArray(maxOutput)

            // 执行处理
            var offset = baseEngine.processBytes(
                input, 0, input.size,
                output, 0
            )

            // doFinal（必须）
            offset += baseEngine.doFinal(output, offset)

            return output.copyOfRange(0, offset)
        }


        /**
         * Performs AES-GCM through BouncyCastle with the default 128-bit tag. Encryption output is
         * the payload plus 16 tag bytes, and decryption output is 16 bytes shorter, with doFinal
         * throwing if the tag does not verify. getOutputSize is exact for GCM, so the whole buffer
         * is returned.
         */
        private fun processGcm(
            payload: ByteArray,
            key: ByteArray,
            iv: ByteArray,
            forEncryption: Boolean
        ): ByteArray {
            val gcmCipher = GCMBlockCipher(AESEngine())

            val params = ParametersWithIV(KeyParameter(key), iv)

            // 初始化加密或解密
            gcmCipher.init(forEncryption, params)

            // 分配输出缓冲区
            val output = ByteArray(gcmCipher.getOutputSize(payload.size))

            // 执行操作
            gcmCipher.doFinal(output, gcmCipher.processBytes(payload, 0, payload.size, output, 0))

            return output
        }

        /**
         * 生成密钥或获取密钥
         */
        private fun getOrCreateKey(): SecretKey {
            // load(null) must run before any AndroidKeyStore lookup.
            val keyStore = KeyStore.getInstance("AndroidKeyStore").apply {
                load(null)
            }

            // A missing alias means first use: an AES key for GCM without padding is generated
            // inside the keystore under DigitalKey, and later calls reuse it. An entry of another
            // type under this alias fails the cast below.
            val entry = keyStore.getEntry("DigitalKey", null)
            return if (entry == null) {
                // 不存在则生成密钥
                val keySpec = KeyGenParameterSpec.Builder(
                    "DigitalKey",
                    KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
                )
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .build()

                val keyGenerator =
                    KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
                keyGenerator.init(keySpec)
                keyGenerator.generateKey()
            } else {
                (entry as KeyStore.SecretKeyEntry).secretKey
            }
        }

        fun encryptWithKeyStore(nonce: ByteArray, data: ByteArray): ByteArray {
            val params = CryptoParameters.Builder()
                .setAlgorithm(CryptoParameters.AlgorithmEnum.AES_GCM_NoPadding)
                .setInputData(data)
                .setKey(getOrCreateKey())
                .setIv(nonce)
                .build()

            return CryptoEngine.decrypt(params)
        }

        /**
         * No IV is set in these parameters. The key comes from getOrCreateKey, which creates it on
         * the first call.
         */
        fun encryptWithKeyStoreAndGenerateKey(plain: ByteArray): EncryptResult? {
            val params = CryptoParameters.Builder()
                .setAlgorithm(CryptoParameters.AlgorithmEnum.AES_GCM_NoPadding)
                .setInputData(plain)
                .setKey(getOrCreateKey())
                .build()

            return CryptoEngine.encrypt(params)
        }

        /**
         * aes 分组加解密
         */
        private fun processBlocks(
            input: ByteArray,
            key: ByteArray,
            forEncryption: Boolean,
            withPadding: Boolean
        ): ByteArray {
            // No chaining mode wraps AESEngine, so each 16-byte block is processed on its own
            // (ECB). The padded branch uses ISO 7816-4, so encryption grows 20 bytes to 32 and 16
            // bytes to 32.
            if (withPadding) {
                val output = PaddedBufferedBlockCipher(AESEngine(), ISO7816d4Padding()).apply {
                    init(forEncryption, KeyParameter(key))
                }.let {
                    ByteArray(it.getOutputSize(input.size)).also { buf -> it.doFinal(buf, it.processBytes(input, 0, input.size, buf, 0)) }
                }

                return output
            } else {
                // Unpadded: input must be whole 16-byte blocks, otherwise doFinal throws.
                val cipher = BufferedBlockCipher(AESEngine()).apply {
                    init(forEncryption, KeyParameter(key))
                }
                val output = ByteArray(cipher.getOutputSize(input.size))
                cipher.doFinal(output, cipher.processBytes(input, 0, input.size, output, 0))
                return output
            }
        }

        /**
         * Encrypts block by block through processBlocks, and padding=false requires whole 16-byte
         * blocks. The kMac overload below always pads: for example, a 20-byte payload gives 32
         * ciphertext bytes plus a 16-byte MAC, 48 in all.
         */
        fun encryptPayload(
            payload: ByteArray,
            kenc: ByteArray,
            padding: Boolean
        ): ByteArray = processBlocks(payload, kenc, true, padding)

        /** AES (padded) under kenc, then AES-CMAC of the ciphertext under kMac appended: ciphertext || MAC. */
        fun encryptPayload(payload: ByteArray, kenc: ByteArray, kMac: ByteArray): ByteArray =
            encryptPayload(payload, kenc, true).let { it + computeMac(it, kMac) }

        /**
         * CBC with the given 16-byte IV; decryptAead with the same key, IV and padding flag
         * reverses it.
         */
        fun encryptAead(
            payload: ByteArray,
            kenc: ByteArray,
            iv: ByteArray,
            padding: Boolean
        ): ByteArray = processAead(payload, kenc, iv, true, padding)

        fun decryptAead(
            encryptedPayload: ByteArray,
            kenc: ByteArray,
            iv: ByteArray,
            padding: Boolean
        ): ByteArray = processAead(encryptedPayload, kenc, iv, false, padding)

        /**
         * Output is the ciphertext followed by the 16-byte GCM tag.
         */
        fun encryptGcm(
            payload: ByteArray,
            key: ByteArray,
            iv: ByteArray
        ): ByteArray = processGcm(payload, key, iv, true)

        /**
         * AES MAC
         */
        fun computeMac(payload: ByteArray, kMac: ByteArray): ByteArray {
            // CMac over AES yields a 16-byte tag, so the fixed buffer receives the full MAC.
            val cmac = CMac(AESEngine()).apply {
                init(KeyParameter(kMac))
                update(payload, 0, payload.size)
            }
            return ByteArray(16).also { cmac.doFinal(it, 0) }
        }

        /**
         * size is in bits (128, 192 or 256), so the returned array holds size/8 bytes; for
         * example, 256 gives 32.
         */
        fun generateAesKey(size: Int): ByteArray {
            val keyGen = KeyGenerator.getInstance("AES")
            keyGen.init(size)

            val secretKey = keyGen.generateKey()

            return secretKey.encoded
        }

        @Throws(NoSuchAlgorithmException::class)
        fun generateKey(): String {
            val keyGen = KeyGenerator.getInstance("AES")
            keyGen.init(256)

            val secretKey = keyGen.generateKey()
            return Base64.getEncoder().encodeToString(secretKey.encoded)
        }

        @SuppressLint("SecureRandomFixDetector")
        fun randomBytes(len: Int): ByteArray {
            val N = ByteArray(len)
            val rand = SecureRandom()
            val seedBytes = ByteArray(20)
            rand.nextBytes(seedBytes)
            rand.setSeed(seedBytes)
            rand.nextBytes(N)
            return N
        }
    }
}

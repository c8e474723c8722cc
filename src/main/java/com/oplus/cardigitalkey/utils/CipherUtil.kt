/*
 * Encrypts strings in two ways, both taking UTF-8 text. The first is AES-CBC with a key and IV cut
 * from the config key, returned as lowercase hex. The second is RSA-OAEP with an embedded public
 * key, returned as Base64. No state is kept between calls.
 */
package com.oplus.cardigitalkey.utils

import java.security.KeyFactory
import java.security.PublicKey
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

object CipherUtil {
    /**
     * AES 单轮加密（CBC / PKCS5Padding），直接返回小写 hex 字符串
     */
    @JvmStatic
    private fun aesEncryptToHex(source: String, aesKey: String, aesIV: String): String {
        // 1. 构建 SecretKey 和 IV
        val secretKey = SecretKeySpec(aesKey.toByteArray(Charsets.UTF_8), "AES")
        // The IV must be 16 bytes; the 16 ASCII hex characters sliced for it provide exactly that.
        val ivSpec = IvParameterSpec(aesIV.toByteArray(Charsets.UTF_8))

        // 2. 初始化 Cipher
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        cipher.init(Cipher.ENCRYPT_MODE, secretKey, ivSpec)

        // 3. 加密
        val encryptedBytes = cipher.doFinal(source.toByteArray(Charsets.UTF_8))

        // 4. 转成小写 hex 字符串
        val sb = StringBuilder(encryptedBytes.size)
        for (b in encryptedBytes) {
            // %02x prints a negative byte as its unsigned value, so every byte becomes two
            // characters. For example, a 5-byte input pads to 16 bytes of ciphertext and yields 32
            // hex characters.
            sb.append(String.format("%02x", b))
        }
        return sb.toString()
    }

    @JvmStatic
    fun encryptWithConfigKey(content: String): String {
        // 取 config key，转成 hex，再提取 AES Key / IV
        val keyHex = ByteUtils.toHex(ConfigUtil.getConfigKey()).uppercase()
        // The config key is turned into uppercase hex text, and the characters themselves become
        // the key bytes. Slicing 20..36 gives 16 characters, so 16 bytes and AES-128. The IV slice
        // 52..68 needs at least 34 key bytes (68 hex characters), or substring throws.
        val aesKey = keyHex.substring(20, 36)
        val aesIV  = keyHex.substring(52, 68)

        // 单轮 AES 加密
        return aesEncryptToHex(content, aesKey, aesIV)
    }

    @JvmStatic
    fun encryptWithRsa(content: String): String {
        // 公钥 Base64 字符串
        val pubKeyHex =
            "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAwGY7twAT4bNIZKziaJkwD45OLCGbito/VBeNEMUW4GiX3oLT14nYsWFH+Lj/FqRsMEoLusCMzaL4CKtfFUbUgTogsfLN0+e42Fm9lOZaNBSKHcp+JcpW9J5H/FxBtqrIot2XOgSgnpyWeEcPuk8KQAuwIz+e/VsVpMsVPOCTzINhnJxUopCkHaVMFWuLPjy7Gqzx9Q09DRudGe7VHhSzTHZpNtOa+BDwbJEYzxJzPEe5qzUo34nepk3RPAVE8SXgKJbI4JBjX2X5OElnPBkfKiDyMMGMFwYnJqDHDkhYqs1PKAGGLIRYcsIWH7B/mU7b8AHHoje9/WX7YSYcgvjHWwIDAQAB"

        // 1. Base64 → ByteArray
        val keyBytes = Base64.getDecoder().decode(pubKeyHex)
        // 2. X509 格式解析
        val spec = X509EncodedKeySpec(keyBytes)
        val factory = KeyFactory.getInstance("RSA")
        val publicKey: PublicKey = factory.generatePublic(spec)

        // 3. RSA 加密（OAEPPadding）
        val cipher = Cipher.getInstance("RSA/NONE/OAEPPadding")
        cipher.init(Cipher.ENCRYPT_MODE, publicKey)

        val contentBytes = content.toByteArray(Charsets.UTF_8)
        // Content is encrypted in one block with no chunking, so text longer than the key size
        // allows under OAEP makes doFinal throw.
        val encryptedBytes = cipher.doFinal(contentBytes)

        // 4. 输出 Base64 字符串
        val base64String = Base64.getEncoder().encodeToString(encryptedBytes)

        return base64String
    }
}

// Stand-in for the vendor crypto SDK's engine (crypto.CryptoEngine), which no registry serves: it
// hands AES-GCM on to javax.crypto.
package crypto

import com.allawn.cryptography.EncryptException
import com.allawn.cryptography.entity.CryptoParameters
import com.allawn.cryptography.entity.EncryptResult
import com.allawn.cryptography.exception.InvalidArgumentException
import java.security.GeneralSecurityException
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec

object CryptoEngine {

    private fun cipher(mode: Int, params: CryptoParameters): Cipher {
        val key = params.key ?: throw InvalidArgumentException("key is null")
        val cipher = Cipher.getInstance(params.algorithm.transformation)
        val iv = params.iv
        // Without an IV, encryption lets the provider choose a fresh one.
        if (iv == null) cipher.init(mode, key) else cipher.init(mode, key, GCMParameterSpec(params.aeadTagLength, iv))
        return cipher
    }

    @JvmStatic
    fun encrypt(params: CryptoParameters): EncryptResult? {
        val data = params.inputData ?: throw InvalidArgumentException("input data is null")
        try {
            val cipher = cipher(Cipher.ENCRYPT_MODE, params)
            return EncryptResult(cipher.doFinal(data), cipher.iv)
        } catch (e: GeneralSecurityException) {
            throw EncryptException(e.message, e)
        }
    }

    @JvmStatic
    fun decrypt(params: CryptoParameters): ByteArray {
        val data = params.inputData ?: throw InvalidArgumentException("input data is null")
        if (params.iv == null) throw InvalidArgumentException("iv is null")
        try {
            return cipher(Cipher.DECRYPT_MODE, params).doFinal(data)
        } catch (e: GeneralSecurityException) {
            throw EncryptException(e.message, e)
        }
    }
}

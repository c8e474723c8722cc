package app.carkey.crypto

import com.oplus.cardigitalkey.utils.Logger2
import java.security.SecureRandom
import org.bouncycastle.crypto.engines.AESEngine
import org.bouncycastle.crypto.modes.CCMBlockCipher
import org.bouncycastle.crypto.params.AEADParameters
import org.bouncycastle.crypto.params.KeyParameter

/**
 * AES-CCM with a short MAC: the ciphertext is followed by macBits / 8 bytes of MAC, and the
 * nonce is the salt or IV the caller sends beside it. Null when the MAC does not verify.
 */
object Aes128Cipher {
    private const val TAG = "Aes128Cipher"

    fun encrypt(key: ByteArray, nonce: ByteArray, plain: ByteArray, macBits: Int): ByteArray? =
        process(true, key, nonce, plain, macBits)

    fun decrypt(key: ByteArray, nonce: ByteArray, cipherAndMac: ByteArray, macBits: Int): ByteArray? =
        process(false, key, nonce, cipherAndMac, macBits)

    /** Recovers the key material sent enciphered under key (same as decrypt). */
    fun deriveKey(key: ByteArray, nonce: ByteArray, cipherAndMac: ByteArray, macBits: Int): ByteArray? =
        decrypt(key, nonce, cipherAndMac, macBits)

    fun randomBytes(size: Int): ByteArray = ByteArray(size).also { SecureRandom().nextBytes(it) }

    private fun process(encrypt: Boolean, key: ByteArray, nonce: ByteArray, input: ByteArray, macBits: Int): ByteArray? {
        return try {
            val ccm = CCMBlockCipher.newInstance(AESEngine.newInstance())
            ccm.init(encrypt, AEADParameters(KeyParameter(key), macBits, nonce))
            val out = ByteArray(ccm.getOutputSize(input.size))
            val n = ccm.processBytes(input, 0, input.size, out, 0)
            val total = n + ccm.doFinal(out, n)
            out.copyOf(total)
        } catch (e: Exception) {
            Logger2.error(TAG, "aes ccm failed: ${e.message}")
            null
        }
    }
}

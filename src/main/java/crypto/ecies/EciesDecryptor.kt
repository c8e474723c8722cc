package crypto.ecies

import com.oplus.cardigitalkey.utils.ByteUtils
import org.bouncycastle.crypto.digests.SHA256Digest
import org.bouncycastle.crypto.generators.HKDFBytesGenerator
import org.bouncycastle.crypto.params.HKDFParameters
import java.security.AlgorithmParameters
import java.security.KeyFactory
import java.security.spec.ECGenParameterSpec
import java.security.spec.ECParameterSpec
import java.security.spec.ECPoint
import java.security.spec.ECPublicKeySpec
import java.security.spec.PKCS8EncodedKeySpec
import java.math.BigInteger
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * ECIES on P-256 for data sent to a digital key, the same scheme the applet's DECRYPT ECIES runs:
 * the cipher is the sender's ephemeral public point (65 bytes, uncompressed), then AES-128-GCM
 * ciphertext with its 16-byte tag. Key and IV (16 + 12 bytes) come from HKDF-SHA256 over the ECDH
 * secret, with the padded key id as salt and the KDF label as info.
 */
object EciesDecryptor {

    private const val POINT_SIZE = 65
    private const val SALT_SIZE = 32
    private val KDF_LABEL = "DigitalKeyEcies".toByteArray()

    /** The key id zero-filled (or cut) to the 32-byte salt. */
    fun padKeyId(keyId: ByteArray): ByteArray = keyId.copyOf(SALT_SIZE)

    fun getKdfLabel(): ByteArray = KDF_LABEL.copyOf()

    /**
     * Decrypts hexCipher for the key keyId with its PKCS#8 private key; returns the plain data as
     * hex.
     */
    fun decrypt(keyId: ByteArray, hexCipher: String, privateKey: ByteArray): String {
        val cipherBytes = ByteUtils.hexToBytes(hexCipher)
        val point = cipherBytes.copyOfRange(0, POINT_SIZE)
        val keyFactory = KeyFactory.getInstance("EC")
        val params = AlgorithmParameters.getInstance("EC").apply { init(ECGenParameterSpec("secp256r1")) }
            .getParameterSpec(ECParameterSpec::class.java)
        val ephemeral = keyFactory.generatePublic(
            ECPublicKeySpec(
                ECPoint(BigInteger(1, point.copyOfRange(1, 33)), BigInteger(1, point.copyOfRange(33, POINT_SIZE))),
                params
            )
        )
        val agreement = KeyAgreement.getInstance("ECDH")
        agreement.init(keyFactory.generatePrivate(PKCS8EncodedKeySpec(privateKey)))
        agreement.doPhase(ephemeral, true)
        val okm = ByteArray(28)
        HKDFBytesGenerator(SHA256Digest()).apply {
            init(HKDFParameters(agreement.generateSecret(), padKeyId(keyId), getKdfLabel()))
            generateBytes(okm, 0, okm.size)
        }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(okm, 0, 16, "AES"), GCMParameterSpec(128, okm, 16, 12))
        return ByteUtils.toHex(cipher.doFinal(cipherBytes, POINT_SIZE, cipherBytes.size - POINT_SIZE))
    }
}

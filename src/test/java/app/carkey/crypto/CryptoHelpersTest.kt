/*
 * Tests the crypto helpers end to end: ECDH agreement between two random keys, null for a point
 * off the curve, and 32-byte output for a short X coordinate. It also issues a CSR under a
 * throwaway self-signed CA, checks a raw ECDSA signature made with the CSR's key, and round-trips
 * AES-128 data that fails to decrypt after one byte changes.
 */
package app.carkey.crypto

import java.math.BigInteger
import java.security.MessageDigest
import java.util.Date
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CryptoHelpersTest {

    @Test
    fun ecdhSidesAgreeAndRejectAPointOffTheCurve() {
        val a = EcdhHelper.randomBytes(32)
        val b = EcdhHelper.randomBytes(32)
        val pa = EcdhHelper.derivePublicPoint(a)!!
        val pb = EcdhHelper.derivePublicPoint(b)!!
        assertArrayEquals(EcdhHelper.computeSharedSecret(pb.x, pb.y, a), EcdhHelper.computeSharedSecret(pa.x, pa.y, b))
        // Giving pa.x as both coordinates makes a point the test expects computeSharedSecret to
        // reject with null.
        assertNull(EcdhHelper.computeSharedSecret(pa.x, pa.x, b))
    }

    @Test
    fun ecdhGivesA32ByteXCoordinateBelow2To248() {
        // 379·G has an X coordinate of 247 bits, which toByteArray gives in 31 bytes.
        val k = BigInteger.valueOf(379).toByteArray()
        // Scalar 1 gives the generator point itself.
        val g = EcdhHelper.derivePublicPoint(byteArrayOf(1))!!
        // The public X coordinate and the shared secret are both padded to 32 bytes, although the
        // value fits in 31.
        assertEquals(32, EcdhHelper.derivePublicPoint(k)!!.x.size)
        assertEquals(32, EcdhHelper.computeSharedSecret(g.x, g.y, k)!!.size)
    }

    @Test
    fun csrIsIssuedUnderTheCaAndItsKeySignsRaw() {
        val caKeys = CertificateHelper.generateKeyPair2()
        val caName = X500Name("CN=Device OEM CA")
        // The CA is self-signed, with caName as both issuer and subject, serial 1, and a validity
        // of one day (86,400,000 ms).
        val ca = JcaX509CertificateConverter().getCertificate(
            JcaX509v3CertificateBuilder(caName, BigInteger.ONE, Date(), Date(System.currentTimeMillis() + 86_400_000), caName, caKeys.public)
                .build(JcaContentSignerBuilder("SHA256withECDSA").build(caKeys.private))
        )
        val keys = CertificateHelper.generateKeyPair2()
        val csr = CertificateHelper.generateCsr(keys, X500Name("CN=DIGK.OWNR"), ByteArray(16) { 1 }, ByteArray(16) { 2 })
        val cert = CertificateHelper.issueCertificate(ca, caKeys.private, csr)
        assertTrue(CertificateHelper.verifyWithCaCertificate(ca, cert))
        // Swapping the two certificates must fail, because cert did not sign ca.
        assertFalse(CertificateHelper.verifyWithCaCertificate(cert, ca))

        val message = "challenge".toByteArray()
        // signEcdsaRaw gets the SHA-256 digest while verifyRawSignature gets the message itself,
        // so the check passes only if the verifier hashes with SHA-256.
        val raw = CertificateHelper.signEcdsaRaw(MessageDigest.getInstance("SHA-256").digest(message), keys.private)
        assertTrue(CertificateHelper.verifyRawSignature(message, raw, cert))
    }

    @Test
    fun aes128CipherRoundTripsAndRejectsATamperedMac() {
        val key = ByteArray(16) { it.toByte() }
        val nonce = ByteArray(8) { 9 }
        val plain = "38 bytes of address and confirmation!!".toByteArray()
        val sealed = Aes128Cipher.encrypt(key, nonce, plain, 32)!!
        assertArrayEquals(plain, Aes128Cipher.decrypt(key, nonce, sealed, 32))
        // Changing only the final byte of the sealed output is enough to make decrypt return null.
        sealed[sealed.size - 1] = (sealed[sealed.size - 1] + 1).toByte()
        assertNull(Aes128Cipher.decrypt(key, nonce, sealed, 32))
    }
}

/*
 * Checks AesUtils' GCM sealing and opening, both as raw bytes and in the Base64 wire form, its
 * rejection of an unsupported algorithm name and of a 16-byte IV, and its CMAC output against
 * fixed expected values.
 */
package com.oplus.cardigitalkey.utils

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Robolectric for android.util.Log, which the rejections log through
@RunWith(RobolectricTestRunner::class)
class AesUtilsTest {

    private val key = ByteUtils.hexToBytes("2B7E151628AED2A6ABF7158809CF4F3C")
    /**
     * A 12-byte IV of bytes 0 to 11; the 16-byte IV tried later is refused.
     */
    private val iv = ByteArray(12) { it.toByte() }

    @Test
    fun gcmSealsAndOpensTheMailboxPayloadUnderItsRules() {
        val plain = "sharing".toByteArray()
        val sealed = AesUtils.aesGcmEncrypt(plain, key, "AEAD_AES_128_GCM", iv, 16)!!
        // The sealed output is cipher text plus a 16-byte tag with no IV: 7 + 16 = 23 bytes.
        assertEquals(plain.size + 16, sealed.size)
        assertArrayEquals(plain, AesUtils.aesGcmDecrypt(sealed, key, "AEAD_AES_128_GCM", iv, 16))
        // the transport form is Base64 of IV then cipher text and tag
        val wire = java.util.Base64.getEncoder().encodeToString(iv + sealed)
        // This overload takes the IV from the first 12 bytes of the decoded text.
        assertArrayEquals(plain, AesUtils.aesGcmDecrypt(wire, key, "AEAD_AES_128_GCM"))

        // Rejections come back as null, not as exceptions.
        assertNull(AesUtils.aesGcmEncrypt(plain, key, "AEAD_AES_256_GCM", iv, 16))
        assertNull(AesUtils.aesGcmEncrypt(plain, key, "AEAD_AES_128_GCM", ByteArray(16), 16))
    }

    @Test
    fun cmacMatchesRfc4493() {
        // The CMAC of an empty message, expected in lowercase hex.
        assertEquals("bb1d6929e95937287fa37d129b756746", ByteUtils.toHex(AesUtils.computeMac(ByteArray(0), key)).lowercase())
        val m = ByteUtils.hexToBytes("6BC1BEE22E409F96E93D7E117393172A")
        assertEquals("070a16b46b4d4144f79bdd9dd04a287c", ByteUtils.toHex(AesUtils.computeMac(m, key)).lowercase())
    }
}

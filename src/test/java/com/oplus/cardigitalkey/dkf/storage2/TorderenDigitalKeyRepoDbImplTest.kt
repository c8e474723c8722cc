package com.oplus.cardigitalkey.dkf.storage2

import com.jalrovik.utils.AppUtil
import com.oplus.cardigitalkey.torderen.se.Apdu
import com.oplus.cardigitalkey.torderen.se.transmitter.DBTransmitter
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.bouncycastle.asn1.ASN1Integer
import org.bouncycastle.asn1.DERSequence
import java.math.BigInteger
import java.security.KeyPairGenerator
import java.security.Signature
import java.security.spec.ECGenParameterSpec

@RunWith(RobolectricTestRunner::class)
class TorderenDigitalKeyRepoDbImplTest {

    @Test
    fun personalizedKeyAndMailboxReadBackThroughTheRepository() = runBlocking {
        val app = RuntimeEnvironment.getApplication()
        AppUtil.setContext(app)
        val repo = TorderenDigitalKeyRepoFactory.createRepo(app, OperateType.DB)
        val keyId = byteArrayOf(0x11, 0x22)
        val pair = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
        val ownerCert = ByteArray(450) { it.toByte() }

        assertTrue(repo.personalizeKey(keyId, byteArrayOf(1), byteArrayOf(2), ownerCert, byteArrayOf(3), pair.private, byteArrayOf(4), byteArrayOf(5)))
        // GET DK CERT answers the stored owner certificate
        assertArrayEquals(ownerCert, repo.sendApdu(Apdu(0x80.toByte(), 0x84.toByte(), 0, 0, ByteArray(0), 0), keyId))

        // the car's GET DK CERT through the transmitter reaches this emulation: 200 bytes, more to come
        val first = DBTransmitter(keyId).transmit(Apdu(0x80.toByte(), 0x84.toByte(), 0, 0, ByteArray(0), 0))
        assertEquals(0x61.toByte(), first.sw1)
        assertArrayEquals(ownerCert.copyOf(200), first.data)

        // the stored private key signs for the key (r || s over SHA-256)
        val raw = repo.encryptData(keyId, "tbs".toByteArray())!!
        val der = DERSequence(arrayOf(ASN1Integer(BigInteger(1, raw.copyOf(32))), ASN1Integer(BigInteger(1, raw.copyOfRange(32, 64))))).encoded
        assertTrue(Signature.getInstance("SHA256withECDSA").run { initVerify(pair.public); update("tbs".toByteArray()); verify(der) })

        // the BLE mailbox: written at an offset, read back in a slice
        assertTrue(repo.verifySignature(keyId, 2, byteArrayOf(9, 8, 7)))
        assertArrayEquals(byteArrayOf(0, 9, 8), repo.readFileSlice(keyId, 1, 3))
    }

    @Test
    fun mailboxWriteAfterARestartKeepsTheStoredBytes() = runBlocking {
        val app = RuntimeEnvironment.getApplication()
        AppUtil.setContext(app)
        val keyId = byteArrayOf(0x11, 0x22)
        assertTrue(TorderenDigitalKeyRepoDbImpl(app).verifySignature(keyId, 2, byteArrayOf(9, 8, 7)))
        // a new process starts with an empty cache and writes the start of the mailbox
        val restarted = TorderenDigitalKeyRepoDbImpl(app)
        assertTrue(restarted.verifySignature(keyId, 0, byteArrayOf(5)))
        assertArrayEquals(byteArrayOf(5, 0, 9, 8, 7), restarted.readFileSlice(keyId, 0, 5))
        // a key with no stored certificate gets no answer to GET DK CERT
        assertArrayEquals(ByteArray(0), restarted.sendApdu(Apdu(0x80.toByte(), 0x84.toByte(), 0, 0, ByteArray(0), 0), byteArrayOf(0x33)))
    }
}

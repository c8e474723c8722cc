package oma

import android.content.Context
import app.carkey.provider.Scp03Defaults
import com.android.se.SeStandIn
import com.jalrovik.utils.AppUtil
import com.oplus.cardigitalkey.DKFApplication
import com.oplus.cardigitalkey.torderen.se.SESessionImpl
import com.oplus.cardigitalkey.torderen.se.SEServiceManager
import com.oplus.cardigitalkey.torderen.se.command.executeGetCPlcCommand
import com.oplus.cardigitalkey.torderen.task.ApiException
import com.oplus.cardigitalkey.torderen.data.KeyInfo
import java.security.MessageDigest
import java.security.Signature
import org.bouncycastle.asn1.ASN1Integer
import org.bouncycastle.asn1.DERSequence
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.math.BigInteger
import kotlinx.coroutines.runBlocking

@RunWith(RobolectricTestRunner::class)
class TorderenOmaTasksTest {
    private val context: Context get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        SeStandIn.awaitIdle()
        SeStandIn.install()
        AppUtil.setContext(context)
    }

    @Test
    fun keyIsCreatedStoredEnabledAndSigns() {
        val keyId = ByteArray(16) { it.toByte() }
        val info = KeyInfo(digitalKeyId = keyId, sessionId = ByteArray(16) { 7 }, keyType = KeyInfo.KEY_TYPE_OWNER,
            certName = "DK-OWNER".toByteArray(), keyName = "car".toByteArray(), vehicleId = ByteArray(8) { 1 },
            vehicleOemId = ByteArray(2) { 2 }, keyAccess = ByteArray(4) { 3 }, vehiclePk = ByteArray(65) { 4 },
            notBefore = "20260101000000Z".toByteArray(), notAfter = "20300101000000Z".toByteArray(), ownerCert = ByteArray(400) { 5 })
        val csr = JcaPKCS10CertificationRequest(CreateDkTask(context, info, Scp03Defaults.createSender()).createDk()!!)
        // The CSR subject is CN= followed by the KeyInfo certName.
        assertEquals("CN=DK-OWNER", csr.subject.toString())
        assertTrue(StoreDkOmaTask(context, info, Scp03Defaults.createSender()).storeDk())
        // an inactive key does not answer RKE
        assertNull(RkeOmaTask(context, keyId, byteArrayOf(1), ByteArray(16)).executeRke())
        // Enabling moves the key to STATUS_ACTIVATED, which listKeys then reports for that key id.
        assertTrue(EnableDkTask(context, keyId, true).enableDk())
        assertEquals(KeyInfo.STATUS_ACTIVATED, ListDkOmaTask(context, keyId).listKeys()!!.keyStatus)

        val hash = MessageDigest.getInstance("SHA-256").digest("tbs".toByteArray())
        val rs = SignOmaTask(context, keyId, hash).sign()!!
        // The task returns the signature as raw r || s, 32 bytes each. Java's verifier needs a DER
        // SEQUENCE of two INTEGERs, so BigInteger(1, ...) reads each half as unsigned.
        val der = DERSequence(arrayOf(ASN1Integer(BigInteger(1, rs.copyOf(32))), ASN1Integer(BigInteger(1, rs.copyOfRange(32, 64))))).encoded
        // The signature is verified with the public key from the CSR that createDk produced. This
        // ties the signing key to the key that was created.
        val verifier = Signature.getInstance("SHA256withECDSA").apply { initVerify(csr.publicKey); update("tbs".toByteArray()) }
        assertTrue(verifier.verify(der))
    }

    @Test
    fun aChannelThatDoesNotOpenGivesTheChannelLockBack() {
        SEServiceManager.initialize(context)
        val failure = runCatching {
            runBlocking {
                // The 9-byte AID of 0x7E bytes makes the channel open fail, which the errorCode
                // assertion below expects.
                SEServiceManager.createSECommandExecutor(ByteArray(16), ByteArray(9) { 0x7E }).use { it.execute { executeGetCPlcCommand() } }
            }
        }.exceptionOrNull()
        assertEquals(SESessionImpl.ERROR_ON_OPEN_CHANNEL, (failure as ApiException).errorCode)
        // The semaphore is expected back at one permit after the failed open. A permit held on by
        // the failure would show as zero.
        assertEquals(1, DKFApplication.semaphore.availablePermits())
    }
}

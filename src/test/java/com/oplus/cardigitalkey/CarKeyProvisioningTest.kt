package com.oplus.cardigitalkey

import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.se.omapi.ISecureElementService
import com.android.se.Apdu
import com.android.se.CardCrypto
import com.android.se.DkaApplet
import com.android.se.EmbeddedSecureElement
import com.android.se.SeStandIn
import com.android.se.SecureElementService
import com.android.se.Tlv
import com.jalrovik.utils.AppUtil
import com.oplus.cardigitalkey.dkf.activity.StatementHelper
import com.oplus.cardigitalkey.dkf.manager.CarKeyConfigureManager
import com.oplus.cardigitalkey.dkf.test.TestDigitalKeyApiManager
import com.oplus.cardigitalkey.utils.ConfigUtil
import com.oplus.cardigitalkey.utils.TlvTags
import org.bouncycastle.asn1.DERUTF8String
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.keystore.AndroidKeyStoreStandIn
import standin.server.OemTsmServer
import java.security.KeyFactory
import java.util.concurrent.FutureTask
import java.security.spec.PKCS8EncodedKeySpec

/** checkAndInstallDka on a phone whose secure element lacks the DKA applet, with the OEM/TSM server stand-in. */
@RunWith(RobolectricTestRunner::class)
class CarKeyProvisioningTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private fun raw(id: Int) = ctx.resources.openRawResource(id).readBytes()
    private val server = OemTsmServer(certs = mapOf(0 to raw(R.raw.device_oem_ca)))

    /** A card that carries the DKA's module but no instance of it, bound as the phone's eSE1. */
    private fun cardWithoutDka(): EmbeddedSecureElement {
        val card = EmbeddedSecureElement().apply { addModule(TlvTags.getPersoAppletId()) { DkaApplet(this) } }
        val component = ComponentName("com.android.se", "com.android.se.SecureElementService")
        shadowOf(ctx).setComponentNameAndServiceForBindServiceForIntent(
            Intent(ISecureElementService::class.java.name).setComponent(component), component, SecureElementService(card).asBinder())
        shadowOf(ctx).setBindServiceCallsOnServiceConnectedDirectly(true)
        return card
    }

    @After
    fun tearDown() {
        server.shutdown()
        TestDigitalKeyApiManager.instance.setTestConfig(null)
        ConfigUtil.offlineAuth = true
    }

    @Test
    fun aMissingDkaIsInstalledKeyedAndGivenTheDeviceOemCa() {
        AppUtil.setContext(ctx)
        SeStandIn.awaitIdle()
        val card = cardWithoutDka()
        StatementHelper.setAgreeUserStatement(ctx, true)
        AndroidKeyStoreStandIn.install() // where the app keeps the SCP03 keys
        ConfigUtil.offlineAuth = false // the certificate from the OEM server
        server.start()
        TestDigitalKeyApiManager.instance.setTestConfig(TestDigitalKeyApiManager.TestConfig(oemServerUrl = server.url()))
        assertNull(card.applet(TlvTags.aid))

        // off the main thread, as the init flow calls it: the account SDK answers through the main looper
        val install = FutureTask { CarDigitalKeyService.checkAndInstallDka() }.also { Thread(it).start() }
        while (!install.isDone) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
        assertTrue(install.get())
        assertTrue(CarKeyConfigureManager.isDkaInstalled())
        // the TSM made the applet and gave it the SCP03 keys the app fetched (the DKA took the OEM CA over them)
        val dka = card.applet(TlvTags.aid) as DkaApplet
        assertEquals(1, server.ssdKeys.size)
        // the DKA now certifies an instance CA only under the Device OEM CA
        fun send(ins: Int, p1: Int, data: ByteArray) = dka.process(Apdu(0x80, ins, p1, 0, data, null))
        val n = send(0x38, 1, Tlv.encode(0x42, DERUTF8String("BMW1").encoded)).data
        val csr = send(0xB0, 0, Tlv.encode(0x80, byteArrayOf(n[1]))).data
        val ca = CardCrypto.issue(X500Name("CN=Device OEM CA"), KeyFactory.getInstance("EC").generatePrivate(
            PKCS8EncodedKeySpec(raw(R.raw.device_oem_ca_private_key))), X500Name("CN=BMW1"),
            JcaPKCS10CertificationRequest(csr.copyOfRange(5, csr.size)).publicKey, 5, emptyList())
        send(0xD0, 0, Tlv.encode(0x7F22, ca.encoded))
        assertEquals(0x9000, send(0x38, 2, ByteArray(0)).sw)
    }
}

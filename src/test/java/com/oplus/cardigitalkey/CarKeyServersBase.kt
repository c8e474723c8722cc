package com.oplus.cardigitalkey

import android.os.Binder
import android.os.IBinder
import android.os.Looper
import android.os.Parcel
import com.android.se.EmbeddedSecureElement
import com.android.se.SeStandIn
import com.jalrovik.utils.AppUtil
import com.oplus.cardigitalkey.dkf.manager.CarKeyApiEventManager
import com.oplus.cardigitalkey.dkf.manager.CarKeyEndpointManager
import com.oplus.cardigitalkey.dkf.test.TestDigitalKeyApiManager
import com.oplus.cardigitalkey.utils.ConfigUtil
import org.junit.After
import org.junit.Before
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBinder
import standin.server.OemTsmServer
import standin.server.RelayMailboxServer
import java.security.KeyFactory
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.security.spec.PKCS8EncodedKeySpec

/** The SE stand-in, the OEM server and the relay mailbox for tests that call CarDigitalKeyService's binder. */
abstract class CarKeyServersBase {
    protected val ctx = RuntimeEnvironment.getApplication()
    protected val uid = 10123
    protected val perm = "org.solrafen.android.digitalkey.permission.DIGITAL_KEY_"
    protected lateinit var se: EmbeddedSecureElement
    protected fun raw(id: Int) = ctx.resources.openRawResource(id).readBytes()
    /** The OEM server with the test PKI: the Device OEM CA signs instance CAs, all certificates are served, the vehicle encryption key opens what is sealed to it. */
    protected val server = OemTsmServer(
        CertificateFactory.getInstance("X.509").generateCertificate(raw(R.raw.device_oem_ca).inputStream()) as X509Certificate,
        KeyFactory.getInstance("EC").generatePrivate(PKCS8EncodedKeySpec(raw(R.raw.device_oem_ca_private_key))),
        mapOf(0 to raw(R.raw.device_oem_ca), 1 to raw(R.raw.vehicle_oem_ca), 2 to raw(R.raw.device_oem_ca_signed_by_vehicle_oem_ca),
            3 to raw(R.raw.vehicle_enc_cert_signed_by_vehicle_oem_ca), 4 to raw(R.raw.vehicle_sig_cert_signed_by_vehicle_oem_ca), 9 to raw(R.raw.device_oem_ca)),
        KeyFactory.getInstance("EC").generatePrivate(PKCS8EncodedKeySpec(javaClass.getResourceAsStream("/pki/vehicle_enc_private_key.der")!!.readBytes())))
    protected val relay = RelayMailboxServer()

    /** A binder of another process: every call and every answer crosses a Parcel. */
    protected fun remote(target: IBinder) = object : Binder() {
        override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int) = target.transact(code, data, reply, flags)
    }

    @Before
    fun setUp() {
        AppUtil.setContext(ctx)
        SeStandIn.awaitIdle()
        CarKeyEndpointManager.reset()
        ConfigUtil.flagC = true
        ConfigUtil.flagE = false // certificates from the OEM server
        // as on a phone, whose platform "BC" the app's start replaces with BouncyCastle, first in line
        java.security.Security.removeProvider("BC")
        java.security.Security.insertProviderAt(org.bouncycastle.jce.provider.BouncyCastleProvider(), 1)
        se = SeStandIn.install()
        server.start()
        relay.start()
        TestDigitalKeyApiManager.instance.setTestConfig(
            TestDigitalKeyApiManager.TestConfig(oemServerUrl = server.url(), relayServerUrl = relay.relayUrl))
    }

    @After
    fun tearDown() {
        ShadowBinder.reset()
        server.shutdown()
        relay.shutdown()
        TestDigitalKeyApiManager.instance.setTestConfig(null)
        ConfigUtil.flagC = false
        ConfigUtil.flagE = true
        CarKeyEndpointManager.reset()
    }

    /** Keys for the vehicles on the card, loaded by the app; gives their ids. */
    protected fun loadKeys(vararg vins: String): List<String> {
        val ids = SeStandIn.storeKeys(se, *vins)
        CarKeyApiEventManager.init(ctx)
        val deadline = System.currentTimeMillis() + 30_000
        while (ids.any { CarKeyEndpointManager.findEndpoint(it) == null } && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20)
        }
        SeStandIn.awaitIdle()
        return ids
    }
}

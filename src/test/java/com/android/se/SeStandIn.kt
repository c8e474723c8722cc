package com.android.se

import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.se.omapi.ISecureElementService
import com.oplus.cardigitalkey.utils.TlvTags
import org.bouncycastle.asn1.DERUTF8String
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The phone's secure element in a test: the stand-in card with the DKA and the second maker's
 * applet at the app's AIDs, reached through the real android.se.omapi.SEService.
 */
object SeStandIn {
    private var current: EmbeddedSecureElement? = null
    private var owner: Any? = null

    /** This test's card: made on first use in each test (each test has its own Application). */
    fun secureElement(): EmbeddedSecureElement = current?.takeIf { owner === RuntimeEnvironment.getApplication() } ?: EmbeddedSecureElement().also { se ->
        owner = RuntimeEnvironment.getApplication()
        se.addModule(TlvTags.getPersoAppletId()) { DkaApplet(se) }
        se.addModule(TlvTags.appletAid()) { TorderenApplet() }
        se.install(TlvTags.getPersoAppletId(), DkaApplet(se))
        se.install(TlvTags.appletAid(), TorderenApplet())
        current = se
    }

    fun service(): ISecureElementService = SecureElementService(secureElement())

    /**
     * Runs the main looper until no other thread works on a card (at most 30 s): each test's app
     * start reads the CPLC and loads the keys (asking for the account token) in the background, and
     * would race the test's commands and settings.
     */
    fun awaitIdle() {
        val deadline = System.currentTimeMillis() + 30_000
        while (System.currentTimeMillis() < deadline && Thread.getAllStackTraces().any { (thread, stack) ->
                thread !== Thread.currentThread() && stack.any {
                    it.className.startsWith("app.cardkey.task.") || it.className.contains("CarKeyEndpointManager") || it.className.contains("CarKeySeService")
                }
            }) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /** Binds SEService to the card with onServiceConnected called inline, so no looper has to run. */
    fun install(): EmbeddedSecureElement {
        val component = ComponentName("com.android.se", "com.android.se.SecureElementService")
        val app = shadowOf(RuntimeEnvironment.getApplication())
        app.setComponentNameAndServiceForBindServiceForIntent(
            Intent(ISecureElementService::class.java.name).setComponent(component), component, service().asBinder()
        )
        app.setBindServiceCallsOnServiceConnectedDirectly(true)
        return secureElement()
    }

    /**
     * Stores a key for each vehicle in [se]'s DKA, as the pairing would: instance CA "BMW1" certified
     * by a device OEM CA, then the endpoints. Returns their key ids (lower-case hex).
     */
    fun storeKeys(se: EmbeddedSecureElement, vararg vehicleIds: String): List<String> {
        fun dka(ins: Int, p1: Int = 0, p2: Int = 0, data: ByteArray = ByteArray(0)) =
            (se.applet(TlvTags.getPersoAppletId()) as DkaApplet).process(Apdu(0x80, ins, p1, p2, data, null)).data
        fun readBuffer(lengthReply: ByteArray): ByteArray {
            val length = ((lengthReply[0].toInt() and 0xFF) shl 8) or (lengthReply[1].toInt() and 0xFF)
            var out = ByteArray(0)
            while (out.size < length) {
                out += dka(0xB0, out.size shr 8, out.size and 0xFF, Tlv.encode(0x80, byteArrayOf(minOf(255, length - out.size).toByte())))
            }
            return out
        }
        val oem = CardCrypto.newP256()
        dka(0xE2, 0x88, 0, byteArrayOf(0x30, 0, 65) + CardCrypto.point(oem.public))
        val csr = readBuffer(dka(0x38, 1, 0, Tlv.encode(0x42, DERUTF8String("BMW1").encoded)))
        val instanceKey = JcaPKCS10CertificationRequest(csr.copyOfRange(5, csr.size)).publicKey
        dka(0xD0, 0, 0, Tlv.encode(0x7F22, CardCrypto.issue(X500Name("CN=DeviceOemCa"), oem.private, X500Name("CN=BMW1"), instanceKey, 5, emptyList()).encoded))
        dka(0x38, 2)
        val vehicleCa = CardCrypto.issue(X500Name("CN=VehicleOemCa"), oem.private, X500Name("CN=VehicleOemCa"), oem.public, 5, emptyList())
        return vehicleIds.map { vin ->
            dka(0xD0, 0, 0, Tlv.encode(0x7F4A, Tlv.encode(0x4D, CardCrypto.unhex(vin))) + Tlv.encode(0x7F28, vehicleCa.encoded))
            val cert = readBuffer(dka(0x70))
            CardCrypto.hex(CardCrypto.keyId(java.security.cert.CertificateFactory.getInstance("X.509")
                .generateCertificate(cert.inputStream()).publicKey)).lowercase()
        }
    }

    /** The endpoint certificate [se]'s DKA holds for the key (VIEW 02 00, then the buffer), as the car got it. */
    fun endpointCert(se: EmbeddedSecureElement, keyId: String): ByteArray {
        val dka = se.applet(TlvTags.getPersoAppletId()) as DkaApplet
        val lengthReply = dka.process(Apdu(0x80, 0x76, 2, 0, Tlv.encode(0x50, CardCrypto.unhex(keyId)), null)).data
        val length = ((lengthReply[0].toInt() and 0xFF) shl 8) or (lengthReply[1].toInt() and 0xFF)
        var out = ByteArray(0)
        while (out.size < length) {
            val n = minOf(255, length - out.size)
            out += dka.process(Apdu(0x80, 0xB0, out.size shr 8, out.size and 0xFF, Tlv.encode(0x80, byteArrayOf(n.toByte())), null)).data
        }
        return out
    }
}

package com.oplus.cardigitalkey

import com.android.se.Apdu
import com.android.se.CardCrypto
import com.android.se.DkaApplet
import com.android.se.SeStandIn
import com.android.se.Tlv
import com.oplus.cardigitalkey.dkf.manager.CarKeyEndpointManager
import com.oplus.cardigitalkey.utils.TlvTags
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.solrafen.android.ccc.digitalkey.DigitalKeyData
import org.solrafen.android.ccc.digitalkey.DigitalKeySharingSession
import org.solrafen.android.ccc.digitalkey.DigitalKeySignatureResult
import org.solrafen.android.ccc.digitalkey.IDigitalKeyCallback
import org.solrafen.android.ccc.digitalkey.IDigitalKeyFramework
import standin.car.NfcReaderCar
import java.util.concurrent.CopyOnWriteArrayList

/** Owner pairing asked through CarDigitalKeyService's binder, with the stand-in car as the NFC reader. */
@RunWith(RobolectricTestRunner::class)
class CarKeyOwnerPairingTest : CarKeyServersBase() {
    private lateinit var service: IDigitalKeyFramework

    /** What the calling app heard: "status <s>" for each key data, "error <code>". */
    private class Answers : IDigitalKeyCallback.Stub() {
        val got = CopyOnWriteArrayList<String>()
        override fun onDigitalKeyDataResult(data: DigitalKeyData?) { got += "status ${data?.status}" }
        override fun onRemoteError(errorCode: Int) { got += "error $errorCode" }
        override fun onBooleanResult(value: Boolean) {}
        override fun onStringListResult(list: MutableList<String>?) { got += "list $list" }
        override fun onVoidResult() {}
        override fun onIntegerResult(value: Int) {}
        override fun onByteListResult(bytes: ByteArray?) {}
        override fun onDigitalKeySharingSessionResult(s: DigitalKeySharingSession?) {}
        override fun onDigitalKeySignatureResult(r: DigitalKeySignatureResult?) {}
        override fun onIntListResult(values: IntArray?) {}
    }

    /** The pairing with [password] and the car knowing [carPassword]; gives the car and what the wallet heard, once it heard a final result. */
    private fun pair(password: String, carPassword: String): Pair<NfcReaderCar, Answers> {
        val answers = Answers()
        val (car, binder) = pair(password, carPassword, answers) { answers.got.any { it == "status STATUS_ACTIVE" || it.startsWith("error") } }
        service = binder
        return car to answers
    }

    @Test
    fun theCarPairsAnOwnerKeyThatEndsActiveInTheSeAndTheCloud() {
        val (car, answers) = pair("482913", "482913")
        assertEquals(listOf("CREATE_INIT_OVER", "CREATE_START", "CREATE_PHASE_TWO_BEFORE", "CREATE_PHASE_TWO", "CREATE_PHASE_TWO_AFTER",
            "CREATE_PHASE_THREE", "CREATE_PHASE_FOUR", "CREATE_PHASE_OVER").map { "status STATUS_$it" } + "status STATUS_ACTIVE", answers.got)
        val keyId = CardCrypto.hex(CardCrypto.keyId(car.endpointCert!!.publicKey))
        // the SE's DKA lists the key as live (VIEW: flag and key id), the OEM cloud tracks it, the phone has it active
        assertEquals("01$keyId", keysInTheSe())
        assertEquals("ACTIVE", server.keys[keyId.lowercase()]?.get("status"))
        assertEquals("STATUS_ACTIVE", CarKeyEndpointManager.findEndpoint(keyId)?.status)
    }

    @Test
    fun aSecondCarsPairingKeepsTheFirstCarsKey() {
        val (carA) = pair("482913", "482913")
        val (carB, answers) = pair("482913", "482913")
        assertEquals("status STATUS_ACTIVE", answers.got.last())
        // both keys are listed and each reads back active
        val ids = listOf(carA, carB).map { CardCrypto.hex(CardCrypto.keyId(it.endpointCert!!.publicKey)).lowercase() }
        assertEquals(listOf("list $ids"), Answers().also { service.listDigitalKeyIds(it) }.got)
        ids.forEach { assertEquals(listOf("status STATUS_ACTIVE"), Answers().also { a -> service.getDigitalKey(it, a) }.got) }
    }

    @Test
    fun aWrongPairingPasswordFailsTheVerificationAndNoKeyIsMade() {
        val (car, answers) = pair("482913", "482914")
        // the phone's check of the car's evidence fails: a password error for the app, no key anywhere
        assertEquals("error 21022", answers.got.last())
        assertEquals(null, car.endpointCert)
        assertEquals("", keysInTheSe())
        assertEquals(emptySet<String>(), server.keys.keys)
    }

    /** The DKA's VIEW of its keys: a live flag and the key id for each. */
    private fun keysInTheSe(): String {
        val dka = SeStandIn.secureElement().applet(TlvTags.getPersoAppletId()) as DkaApplet
        val length = dka.process(Apdu(0x80, 0x76, 0, 0, ByteArray(0), null)).data[1]
        return CardCrypto.hex(dka.process(Apdu(0x80, 0xB0, 0, 0, Tlv.encode(0x80, byteArrayOf(length)), null)).data)
    }
}

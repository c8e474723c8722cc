/*
 * Drives CarDigitalKeyService's binder calls for the vehicle link and RKE against a BleCar, using
 * the keys, car and Bluetooth prepared by CarLinkBase.keyAndCar. Each binder call's own result
 * comes back as text through ask. Traffic from the car is read either from queues filled by the
 * app's registered callbacks (eventsOf, rkeAction) or from the car's recorded state. Each test
 * connects before it talks to the car, so the events queued after connectVehicle can be asserted
 * one by one, in order.
 */
package com.oplus.cardigitalkey

import android.os.Looper
import com.android.se.CardCrypto
import com.android.se.SeStandIn
import com.android.se.Tlv
import com.oplus.cardigitalkey.utils.ByteUtils
import org.bouncycastle.jce.provider.BouncyCastleProvider
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.solrafen.android.ccc.digitalkey.DigitalKeyEventCallback
import org.solrafen.android.ccc.digitalkey.DigitalKeyRkeCallback
import org.solrafen.android.ccc.digitalkey.IDigitalKeyEventCallback
import org.solrafen.android.ccc.digitalkey.IDigitalKeyFramework
import org.solrafen.android.ccc.digitalkey.IDigitalKeyRkeCallback
import org.solrafen.android.ccc.digitalkey.IVehicleStatusCallback
import java.security.Signature
import java.security.cert.CertificateFactory
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** The vehicle link and RKE through CarDigitalKeyService's binder, to the stand-in car over Robolectric's Bluetooth. */
class CarKeyVehicleLinkTest : CarLinkBase() {
    @Test
    fun theAppConnectsToTheCarReadsItsStatusAndExchangesOemMessages() {
        // Key 0 is both the key in use and the key whose certificate the car trusts.
        val (id, car, service) = keyAndCar(0)
        val events = eventsOf(id, service)
        // remote() sends the callback through Binder transactions, so the service only gets a
        // proxy to it.
        service.registerVehicleStatus(id, IVehicleStatusCallback.Stub.asInterface(remote(object : IVehicleStatusCallback.Stub() {
            override fun onVehicleStatusChange(vehicleInfo: String, changeType: Int) { events += "status $changeType" }
        })))
        // The call answers void at once; the link comes up afterwards and shows as status change
        // 0, then the event callback's connected true.
        assertEquals("void", service.ask { connectVehicle(id, it) })
        assertEquals("status 0", events.next())
        assertEquals("connected true", events.next())
        assertEquals("int 0", service.ask { getVehicleStatus(id, it) })
        assertEquals("void", service.ask { sendVehicleOemAppMessage(id, byteArrayOf(1, 2, 3), it) })
        // The car queues each OEM message it receives; the poll waits up to 10 s.
        assertArrayEquals(byteArrayOf(1, 2, 3), car.oemMessages.poll(10, TimeUnit.SECONDS))
        car.sendOemMessage(byteArrayOf(9, 8))
        // A message sent by the car reaches the event callback as hex, so bytes 9 and 8 become
        // 0908.
        assertEquals("oem 0908", events.next())
        assertEquals("void", service.ask { disconnectVehicle(id, it) })
        assertEquals("status 1", events.next())
        assertEquals("connected false", events.next())
    }

    /** Registers the app's event callback for the key; gives what it hears. */
    private fun eventsOf(id: String, service: IDigitalKeyFramework) = LinkedBlockingQueue<String>().also { events ->
        service.registerDigitalKeyEventCallback(id, IDigitalKeyEventCallback.Stub.asInterface(remote(object : DigitalKeyEventCallback() {
            override fun onVehicleConnectionStatusUpdated(status: Boolean) { events += "connected $status" }
            override fun onVehicleOemAppMessageReceived(oemData: ByteArray) { events += "oem ${ByteUtils.toHex(oemData)}" }
            override fun onVehicleNotificationReceived(notification: ByteArray?) { events += "notification ${ByteUtils.toHex(notification)}" }
            // The remaining callbacks record nothing, so only connection, OEM and notification
            // events enter the queue.
            override fun onStatusChanged(status: String?) {}
            override fun onProprietaryDataChanged() {}
            override fun onUserAuthenticationPolicyChanged(newPolicy: String?) {}
        })))
    }

    @Test
    fun theCarsNotificationsReachTheRegisteredEventCallbackAndTheBroadcast() {
        val (id, car, service) = keyAndCar(0)
        val events = eventsOf(id, service)
        assertEquals("void", service.ask { connectVehicle(id, it) })
        assertEquals("connected true", events.next())
        // Each function change makes the car send one notification, and both arrive at the
        // registered callback in order.
        car.changeFunction(0x101, 1)
        car.changeFunction(0x101, 2)
        assertEquals("notification 7f720b3009a00780020101830101", events.next())
        assertEquals("notification 7f720b3009a00780020101830102", events.next())
        // After unregistering, the third change may show only as a broadcast; the final poll
        // checks that the event queue stays empty.
        service.unregisterDigitalKeyEventCallback(id)
        car.changeFunction(0x101, 3)
        val app = shadowOf(RuntimeEnvironment.getApplication())
        val broadcasts = { app.broadcastIntents.filter { it.action == "org.solrafen.android.digitalkey.action.NOTIFICATION_FROM_VEHICLE" } }
        // The first two notifications are broadcast too. This therefore waits for at least three
        // broadcasts, at most 1000 rounds of idle plus 20 ms, and then reads the last one.
        repeat(1000) { if (broadcasts().size < 3) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) } }
        assertEquals("7f720b3009a00780020101830103",
            ByteUtils.toHex(broadcasts().last().getByteArrayExtra("org.solrafen.android.digitalkey.extra.DIGITAL_KEY_VEHICLE_NOTIFICATION")))
        assertNull(events.poll())
    }

    @Test
    fun theAppGetsASignatureOfItsDataThatTheKeysEndpointCertificateVerifies() {
        val (id, _, service) = keyAndCar(0)
        // ask yields "signature <fields hex> <response hex>"; dropping the first word and decoding
        // the rest gives the signed data fields and the SE's answer.
        val (data, answer) = service.ask { getSignature(id, byteArrayOf(1, 2, 3), it) }!!.split(" ").drop(1).map(ByteUtils::hexToBytes)
        assertArrayEquals(byteArrayOf(1, 2, 3), data)
        // the SE's answer: 41 key index, 92 counter, 5D SHA-256 of the data, 9E the signature (r || s) over the first three
        val fields = Tlv.parse(answer)
        assertArrayEquals(CardCrypto.sha256(data), Tlv.find(fields, 0x5D))
        // The endpoint certificate of the same key id, read from SeStandIn's secure element.
        val cert = CertificateFactory.getInstance("X.509").generateCertificate(SeStandIn.endpointCert(SeStandIn.secureElement(), id).inputStream())
        // BouncyCastle's PLAIN-ECDSA takes the raw r || s form held under tag 9E, so no DER
        // conversion is needed.
        assertTrue(Signature.getInstance("SHA256withPLAIN-ECDSA", BouncyCastleProvider()).run {
            initVerify(cert.publicKey)
            // The signed bytes are the values of tags 41, 92 and 5D, joined in that order.
            update(Tlv.find(fields, 0x41)!! + Tlv.find(fields, 0x92)!! + Tlv.find(fields, 0x5D)!!)
            verify(Tlv.find(fields, 0x9E))
        })
        // An id with no stored key gets error 30003 instead of a signature.
        assertEquals("error 30003", service.ask { getSignature("0a0b", byteArrayOf(1), it) })
    }

    /** Connects, then asks for function 0x0101 action 1; gives what the app's RKE callback heard. */
    private fun rkeAction(id: String, service: IDigitalKeyFramework): String? {
        val rke = LinkedBlockingQueue<String>()
        service.registerRkeCallback(id, IDigitalKeyRkeCallback.Stub.asInterface(remote(object : DigitalKeyRkeCallback() {
            // Records "functionId status reason"; function 0x101 shows as 257.
            override fun onExecutionStatus(digitalKeyId: String, functionId: Int, status: Int, reason: Int) { rke += "$functionId $status $reason" }
        })))
        assertEquals("void", service.ask { connectVehicle(id, it) })
        assertEquals("void", service.ask { requestRkeAction(id, 0x101, 1, it) })
        return rke.next()
    }

    @Test
    fun anRkeActionSignedByTheKeyIsCarriedOutByTheCar() {
        val (id, car, service) = keyAndCar(0)
        // 257 is function 0x101, with status 1 and reason 0; the car then holds action value 1 for
        // that function.
        assertEquals("257 1 0", rkeAction(id, service))
        assertEquals(1, car.functions[0x101])
    }

    @Test
    fun theCarRefusesASignatureOfAnotherKeyAndNothingIsLeftToContinue() {
        // The car trusts key 1's certificate while key 0 signs, so the action is refused with
        // reason 10 and the function stays unset.
        val (id, car, service) = keyAndCar(1)
        assertEquals("257 1 10", rkeAction(id, service))
        assertNull(car.functions[0x101])
        // The refused action leaves no pending RKE to continue, so continuing it gives error
        // 30024.
        assertEquals("error 30024", service.ask { continueRkeAction(id, 0x101, 1, byteArrayOf(1), it) })
    }
}

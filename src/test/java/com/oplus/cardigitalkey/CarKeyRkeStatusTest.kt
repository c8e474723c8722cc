package com.oplus.cardigitalkey

import com.oplus.cardigitalkey.utils.ByteUtils
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.solrafen.android.ccc.digitalkey.DigitalKeyRkeCallback
import org.solrafen.android.ccc.digitalkey.IDigitalKeyEventCallback
import org.solrafen.android.ccc.digitalkey.IDigitalKeyRkeCallback
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** RKE status and control, and the vehicle data calls, through CarDigitalKeyService's binder with the stand-in car. */
class CarKeyRkeStatusTest : CarLinkBase() {
    /**
     * Callbacks append here in the order they arrive, so a test can assert both the order and the
     * values; the function ids are written in decimal.
     */
    private val rke = LinkedBlockingQueue<String>()
    private val events = LinkedBlockingQueue<String>()

    /**
     * Each RKE callback becomes one line that keeps only the fields the tests check.
     */
    private val rkeCallback = IDigitalKeyRkeCallback.Stub.asInterface(remote(object : DigitalKeyRkeCallback() {
        override fun onSubscriptionStatus(digitalKeyId: String, status: Int) { rke += "sub $status" }
        // Only the function id and trip are recorded, so 0x101 with trip 1 reads "status 257 1";
        // the data is dropped.
        override fun onFunctionStatus(digitalKeyId: String, functionId: Int, trip: Int, data: ByteArray?) { rke += "status $functionId $trip" }
        override fun onEnduringConfirmation(digitalKeyId: String, functionId: Int, status: Int, data: ByteArray) {
            // The data is written as hex, so one byte 0x1E for action 0x120 reads "confirm 288 1
            // 1e".
            rke += "confirm $functionId $status ${ByteUtils.toHex(data)}"
        }
        override fun onExecutionStatus(digitalKeyId: String, functionId: Int, status: Int, reason: Int) { rke += "exec $functionId $status $reason" }
    }))

    /** The public DigitalKeyEventCallback drops the send*Cmd answers: this hears them. */
    private val eventCallback = IDigitalKeyEventCallback.Stub.asInterface(remote(object : IDigitalKeyEventCallback.Stub() {
        // The status of a send*Cmd call is the only thing these tests learn about it, so it is
        // queued; callbacks the tests never check do nothing.
        override fun onSendRekCmdInternal(status: Int) { events += "rke $status" }
        override fun onSendThroughCmdInternal(status: Int) { events += "pass $status" }
        override fun onVehicleConnectionStatusUpdated(status: Boolean) { events += "connected $status" }
        override fun onVehicleNotificationReceivedInternal(notification: ByteArray?) {}
        override fun onStatusChangedInternal(status: String?) {}
        override fun onProprietaryDataChangedInternal() {}
        override fun onUserAuthenticationPolicyChangedInternal(newPolicy: String?) {}
        override fun onSetNewVehiclePolicyInternal(status: Int) {}
        override fun onSetPreferredInternal(status: Int) {}
        override fun onSetRkeAuthConfigInternal(status: Int) {}
        override fun onSetUaPolicyInternal(status: Int) {}
        override fun onVehicleOemAppMessageReceived(oemData: ByteArray?) {}
        override fun onWccChanged(wcc: String?) {}
    }))

    @Test
    fun theAppSubscribesToTheCarsFunctionStatusesAsksForThemAndStopsAnActionTheCarHolds() {
        val (id, car, service) = keyAndCar(0)
        car.functions[0x101] = 1
        car.functions[0x200] = 2
        car.enduring += 0x120
        service.registerRkeCallback(id, rkeCallback)
        // Registering the callback at once reports a subscription status of 3, before any vehicle
        // connection.
        assertEquals("sub 3", rke.next())
        assertEquals("void", service.ask { connectVehicle(id, it) })
        // 0x101 is observed from the start, 0x200 once the app includes it
        assertEquals("void", service.ask { changeRkeStatusSubscription(id, intArrayOf(), intArrayOf(0x200), false, it) })
        // The statuses of both observed functions (257 and 512) arrive before the new subscription
        // status 0.
        assertEquals(listOf("status 257 1", "status 512 2", "sub 0"), List(3) { rke.next() })
        assertEquals("void", service.ask { requestRkeStatus(id, intArrayOf(0x200), it) })
        assertEquals("status 512 2", rke.next())
        assertEquals("void", service.ask { requestRkeAllStatus(id, it) })
        assertEquals(listOf("status 257 1", "status 512 2"), List(2) { rke.next() })
        // a raw RKE command of class 05: the status request 7F74 {30 {80 0101}}
        service.sendDigitalKeyRkeCmd(id, 5, ByteUtils.hexToBytes("7F7406300480020101"), eventCallback)
        assertEquals("rke 0", events.next())
        // The raw status request yields both the send result "rke 0" and the matching function
        // status.
        assertEquals("status 257 1", rke.next())

        assertEquals("void", service.ask { requestRkeAction(id, 0x120, 1, it) })
        // A requested action on the enduring function 0x120 reports its execution first, then the
        // car's confirmation.
        assertEquals(listOf("exec 288 1 1", "confirm 288 1 1e"), List(2) { rke.next() })
        assertEquals("void", service.ask { stopRkeAction(id, 0x120, 1, it) })
        assertEquals("exec 288 1 4", rke.next())
        // After the stop, the car no longer holds any status for 0x120.
        assertNull(car.functions[0x120])

        service.unregisterRkeCallback(id)
        assertEquals("void", service.ask { requestRkeAllStatus(id, it) })
        // With the callback unregistered, a status request still answers "void", but no RKE
        // callback arrives while next waits.
        assertNull(rke.next(50))
    }

    @Test
    fun theAppReadsTheProprietaryDataTheCarLastSent() {
        val (id, car, service) = keyAndCar(0)
        car.functions[0x101] = 1
        car.proprietaryData[0x101] = byteArrayOf(0x0A, 0x0B)
        service.registerRkeCallback(id, rkeCallback)
        assertEquals("sub 3", rke.next())
        assertEquals("void", service.ask { connectVehicle(id, it) })
        assertEquals("void", service.ask { requestRkeAllStatus(id, it) })
        assertEquals("status 257 1", rke.next())
        assertEquals("bytes 0a0b", service.ask { getVehicleProprietaryData(id, it) })
        // An id that is not the paired key's id gets error 30003 instead of the data.
        assertEquals("error 30003", service.ask { getVehicleProprietaryData("0a0b", it) })
    }

    @Test
    fun theAppReadsTheConnectionStatusAndPassesDataThroughToTheCar() {
        val (id, car, service) = keyAndCar(0)
        service.registerDigitalKeyEventCallback(id, eventCallback)
        assertEquals("bool false", service.ask { getVehicleConnectionStatus(id, it) })
        service.sendDigitalKeyPassThroughCmd(id, byteArrayOf(7, 6), eventCallback)
        // Before connectVehicle, a pass-through command fails with 30025; after it, the same
        // command reports 0.
        assertEquals("pass 30025", events.next())
        assertEquals("void", service.ask { connectVehicle(id, it) })
        assertEquals("connected true", events.next())
        assertEquals("bool true", service.ask { getVehicleConnectionStatus(id, it) })
        service.sendDigitalKeyPassThroughCmd(id, byteArrayOf(7, 6), eventCallback)
        assertEquals("pass 0", events.next())
        // The bytes sent through must reach the car unchanged; the poll waits up to 10 seconds.
        assertArrayEquals(byteArrayOf(7, 6), car.oemMessages.poll(10, TimeUnit.SECONDS))
    }
}

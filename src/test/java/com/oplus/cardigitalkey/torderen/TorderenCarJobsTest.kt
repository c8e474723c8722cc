package com.oplus.cardigitalkey.torderen

import android.os.Bundle
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.torderen.android.digitalkey.IKeyStatusChangeListener
import org.torderen.android.digitalkey.IVehicleStatusListener
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class TorderenCarJobsTest {
    /** What a caller's vehicle listener hears, one line per callback. */
    private class Heard : IVehicleStatusListener.Stub() {
        /**
         * A copy-on-write list, so the test thread can read it while callbacks append to it.
         */
        val events = CopyOnWriteArrayList<String>()
        override fun onBleAuthStatusChange(keyId: ByteArray, status: Int) { events += "auth $status" }
        override fun onConsecutiveRkeConfirmation(keyId: ByteArray, value: Int, keyNo: Int, spaceType: Int, nonce: ByteArray?) { events += "consecutive $value $keyNo $spaceType" }
        override fun onExecutionStatus(keyId: ByteArray, functionId: Int, status: Int, action: Int) { events += "execution $functionId $status $action" }
        override fun onFunctionStatus(keyId: ByteArray, functionId: Int, status: Int) { events += "function $functionId $status" }
        override fun onConnectionStateChange(keyId: ByteArray, isConnected: Boolean) { events += "connected $isConnected" }
        /**
         * The content is written as hex, so the bytes 1 and 2 become "custom 0102".
         */
        override fun onCustomEvent(keyId: ByteArray, content: ByteArray) { events += "custom " + content.joinToString("") { "%02x".format(it) } }
    }

    @Test
    fun callersHearTheCarAndTheirKeyUntilTheyUnregister() {
        val rig = TorderenCarRig("A4:C1:38:00:12:35")
        val (keyId, publicKey) = rig.ownerKey("A4:C1:38:00:12:35")
        rig.car.addKey(keyId, publicKey)
        // Each call carries the key id, plus whatever extra parameters the lambda adds. It asserts
        // code 0 and uses the reply Bundle's text as the failure message.
        fun call(method: String, more: Bundle.() -> Unit = {}) =
            rig.request("DigitalKeyFramework.$method", Bundle().apply { putByteArray("keyId", keyId); more() })
                .also { assertEquals(it.toString(), 0, it.getInt("code")) }
        // Asks for the state of entity 0x0101 only.
        val status = { call("requestVehicleStatus") { putIntArray("entityIds", intArrayOf(0x0101)); putBoolean("requestAll", false) } }

        val heard = Heard()
        call("registerVehicleStatusListener") { putBinder("vehicleStatusListener", heard) }
        // Function 0x0101 is 257 in decimal, so its outcome is heard as "execution 257 1 0" and
        // its state as "function 257 1".
        call("requestRkeAction") { putInt("functionId", 0x0101); putInt("actionId", 1) }
        status()
        // The RKE's outcome, and the car's status report from its own state.
        assertTrue(rig.awaitUntil { "execution 257 1 0" in heard.events && "function 257 1" in heard.events })
        // A consecutive RKE goes unsigned; the car's confirmation reaches the listener.
        call("consecutiveRkeAction") { putInt("functionId", 0x0102); putInt("actionId", 2); putByteArray("data", byteArrayOf(9)) }
        // Action 2 is now the car's state for function 0x0102, which is 258 in decimal.
        assertEquals(2, rig.car.functions[0x0102])
        assertTrue(rig.awaitUntil { "consecutive 258 2 0" in heard.events })
        // An event of the car's own (type 255) reaches the listener as a custom event.
        rig.car.sendEvent(0xFF, byteArrayOf(1, 2))
        assertTrue(rig.awaitUntil { "custom 0102" in heard.events })
        call("unregisterVehicleStatusListener")
        val before = heard.events.size
        status()
        // assertFalse holds only after awaitUntil has waited its full 5 s with no new event, which
        // shows the listener was removed.
        assertFalse(rig.awaitUntil { heard.events.size > before })

        // The connected car's group: link, BLE auth status, passive entry told to the car and kept on the key.
        assertTrue(call("queryVehicleConnectionStatus").getBoolean("data"))
        assertEquals(0, call("getKeyBleAuthStatus").getInt("data"))
        // Proprietary data: the car's function states (0x0101 → 1, 0x0102 → 2).
        assertArrayEquals(byteArrayOf(1, 1, 1, 1, 2, 2), call("requestVehicleProprietaryData") { putByteArray("data", byteArrayOf(3)) }.getByteArray("data"))
        val notes = CopyOnWriteArrayList<Bundle>()
        call("registerKeyChangeEventListener") { putBinder("keyStatusChangeListener", object : IKeyStatusChangeListener.Stub() {
            override fun onNotify(data: Bundle) { notes += data }
        }) }
        call("setKeyPassiveEntryStatus") { putBoolean("passiveEntryStatus", false) }
        // Turning passive entry off sets the car's passiveEntryOff to 1 and sends exactly one note
        // to the registered key-change listener.
        assertTrue(rig.awaitUntil { rig.car.passiveEntryOff == 1 && notes.size == 1 })
        assertTrue(notes[0].containsKey("data"))
        // The key's passive entry status reads 1 after it is turned off, and 2 after it is turned
        // back on below.
        assertEquals(1, call("getKeyPassiveEntryStatus").getInt("data"))
        call("unregisterKeyChangeEventListener")
        call("setKeyPassiveEntryStatus") { putBoolean("passiveEntryStatus", true) }
        assertTrue(rig.awaitUntil { rig.car.passiveEntryOff == 0 })
        assertEquals(2, call("getKeyPassiveEntryStatus").getInt("data"))
        // The listener was unregistered before the second change, so no second note arrives.
        assertEquals(1, notes.size)
    }
}

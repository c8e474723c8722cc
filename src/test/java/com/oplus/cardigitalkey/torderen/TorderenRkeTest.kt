/*
 * Checks that an RKE request through TorderenCarRig reaches the car only once the car knows the
 * key. The same unlock bundle is refused with code 20014, then accepted after addKey, after which
 * the car's function 0x0101 holds action 1. A status request for that function over the same link
 * must then succeed with code 0.
 */
package com.oplus.cardigitalkey.torderen

import android.os.Bundle
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TorderenRkeTest {
    @Test
    fun rkeActionIsSignedByTheKeyAndDoneByTheCar() {
        val rig = TorderenCarRig("A4:C1:38:00:12:34")
        val car = rig.car
        // Bound to the same address as the rig's car, so the phone finds this car for the key.
        val (keyId, publicKey) = rig.ownerKey("A4:C1:38:00:12:34")
        // Reused unchanged for both attempts, so only the car's knowledge of the key differs
        // between them.
        val unlock = Bundle().apply { putByteArray("keyId", keyId); putInt("functionId", 0x0101); putInt("actionId", 1) }
        // The car does not know this key yet: it refuses the signed command.
        assertEquals(20014, rig.request("DigitalKeyFramework.requestRkeAction", unlock).getInt("code"))
        car.addKey(keyId, publicKey)
        val reply = rig.request("DigitalKeyFramework.requestRkeAction", unlock)
        assertEquals(reply.toString(), 0, reply.getInt("code"))
        assertEquals(1, car.functions[0x0101])
        // Over the same link, the car reports that function's state.
        assertEquals(0, rig.request("DigitalKeyFramework.requestVehicleStatus", Bundle().apply {
            putByteArray("keyId", keyId); putIntArray("entityIds", intArrayOf(0x0101)); putBoolean("requestAll", false)
        }).getInt("code"))
    }
}

package com.oplus.cardigitalkey.torderen

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.os.Bundle
import org.bouncycastle.jce.provider.BouncyCastleProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.security.Security

@RunWith(RobolectricTestRunner::class)
class TorderenPairingTest {
    @Test
    fun permissionsAndPairingWithThePinTheCarAdvertises() {
        // as on a phone, whose platform "BC" the app's start replaces with BouncyCastle, first in line
        Security.removeProvider("BC")
        Security.insertProviderAt(BouncyCastleProvider(), 1)
        val rig = TorderenCarRig("A4:C1:38:00:12:36")
        val car = rig.car
        val (keyId, publicKey) = rig.ownerKey(car.device.address)
        car.addKey(keyId, publicKey)
        fun ok(method: String) = rig.request("DigitalKeyFramework.$method", Bundle().apply { putByteArray("keyId", keyId) })
            .also { assertEquals(it.toString(), 0, it.getInt("code")) }
        // The radio: not bonded yet; the stack starts a bond when the phone asks; the car takes it from there.
        val adapter = shadowOf(BluetoothAdapter.getDefaultAdapter())
        adapter.setBondedDevices(emptySet())
        val radio = shadowOf(car.device)
        radio.setBondState(BluetoothDevice.BOND_NONE)
        radio.setCreatedBond(true)
        car.bondWhenAsked(rig.app, { car.device.bondState }, {
            radio.setBondState(it)
            if (it == BluetoothDevice.BOND_BONDED) adapter.setBondedDevices(setOf(car.device))
        }, { radio.pin })

        assertEquals(true, ok("checkPermission").getBoolean("data"))
        ok("grantPermission")
        assertEquals(false, ok("needBluetoothPair").getBoolean("data")) // a key found by MAC address
        ok("startBluetoothPair")
        assertTrue(car.bonded)
        assertEquals(setOf(car.device), BluetoothAdapter.getDefaultAdapter().bondedDevices)
    }
}

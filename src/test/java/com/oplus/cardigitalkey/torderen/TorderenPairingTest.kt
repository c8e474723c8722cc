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
class TorderenPairingTest : TorderenCarRig() {
    @Test
    fun permissionsAndPairingWithThePinTheCarAdvertises() {
        // as on a phone, whose platform "BC" the app's start replaces with BouncyCastle, first in line
        Security.removeProvider("BC")
        Security.insertProviderAt(BouncyCastleProvider(), 1)
        val passcode = ByteArray(16) { (it * 7 + 1).toByte() }
        val car = carInRange("A4:C1:38:00:12:36", passcode)
        val keyId = ownerKey(car, passcode)
        val key = Bundle().put("keyId" to keyId)
        // The radio: the stack starts a bond when the phone asks; the car takes it from there.
        val radio = shadowOf(car.device)
        radio.setBondState(BluetoothDevice.BOND_NONE)
        radio.setCreatedBond(true)
        car.bondWhenAsked(app, { car.device.bondState }, {
            radio.setBondState(it)
            if (it == BluetoothDevice.BOND_BONDED) shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(setOf(car.device))
        }, { radio.pin })

        assertEquals(true, ok("DigitalKeyFramework.checkPermission", key).getBoolean("data"))
        ok("DigitalKeyFramework.grantPermission", key)
        assertEquals(false, ok("DigitalKeyFramework.needBluetoothPair", key).getBoolean("data")) // a key found by MAC address
        ok("DigitalKeyFramework.startBluetoothPair", key)
        assertTrue(car.bonded)
        assertEquals(setOf(car.device), BluetoothAdapter.getDefaultAdapter().bondedDevices)
    }
}

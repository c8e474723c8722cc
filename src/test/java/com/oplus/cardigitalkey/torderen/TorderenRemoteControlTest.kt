/*
 * Checks remote control of the car and the status query through the binder. The key they use is
 * put straight into the applet, the key DB and the wallet cloud, not created through the binder.
 * setAirConditioner sends one control request, and the tests then read what the cloud received
 * from wallet.calls and the counter it recorded for the key. Each test instance starts its own
 * wallet and OEM servers; tearDown shuts them and clears test mode.
 */
package com.oplus.cardigitalkey.torderen

import android.os.Bundle
import com.android.se.Apdu
import com.android.se.SeStandIn
import com.android.se.Tlv
import com.android.se.TorderenApplet
import com.oplus.cardigitalkey.dkf.key.DigitalKeyManager
import com.oplus.cardigitalkey.dkf.key.DigitalKeyUtil
import com.oplus.cardigitalkey.dkf.storage2.TorderenDkDatabean
import com.oplus.cardigitalkey.dkf.test.TestDigitalKeyApiManager
import com.oplus.cardigitalkey.torderen.TorderenKeySharingTest.Companion.request
import com.oplus.cardigitalkey.torderen.TorderenKeySharingTest.Companion.signedInCaller
import com.oplus.cardigitalkey.utils.ByteUtils
import com.oplus.cardigitalkey.utils.TlvTags
import java.time.LocalDateTime
import java.time.ZoneId
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.torderen.android.digitalkey.RemoteControlFunction
import standin.server.OemTsmServer
import standin.server.WalletCloudServer

/** Remote control of the car through the wallet cloud, signed by the key in the applet. */
@RunWith(RobolectricTestRunner::class)
class TorderenRemoteControlTest {
    /**
     * New servers for each test instance, shut down in tearDown.
     */
    private val wallet = WalletCloudServer().apply { start() }
    private val oem = OemTsmServer().apply { start() }

    @After
    fun tearDown() {
        wallet.shutdown()
        oem.shutdown()
        TestDigitalKeyApiManager.instance.setTestConfig(null)
    }

    @Test
    fun ownerSetsAFunctionAndQueriesTheCarsStatus() {
        signedInCaller(oem, wallet.url("wallet"))
        val keyId = "044558454401A1B2C3D4E5F60718293A"
        // The start is well in the past, so the counter sent is positive.
        ownerKey(keyId, "2026-01-01 00:00:00", "2027-01-01 00:00:00")

        val set = setAirConditioner(keyId)
        assertEquals(set.toString(), 0, set.getInt("code"))
        // `single` fails if no function, or more than one, has that name.
        fun List<RemoteControlFunction>.status(name: String) = single { it.funcName == name }.status
        // The control reply already lists airConditioner at the value sent.
        assertEquals("22", set.getParcelableArrayList<RemoteControlFunction>("data")!!.status("airConditioner"))
        // The cloud took the signed request and answered the status query with the counter sent.
        val control = wallet.calls.single { it.path.endsWith("vehicle/status/control") }
        // The control request reached the cloud with a non-empty signature.
        assertTrue(control.body["sign"].toString().isNotEmpty())
        // The counter inside the request JSON is the one the cloud stored for the key.
        assertTrue(control.body["remoteControlRequestData"].toString().contains("\"counter\":${wallet.keys[keyId]!!.counter}"))

        val query = request("DigitalKeyFramework.queryRemoteVehicleStatus", Bundle().apply { putByteArray("keyId", ByteUtils.hexToBytes(keyId)) })
        assertEquals(query.toString(), 0, query.getInt("code"))
        val functions = query.getParcelableArrayList<RemoteControlFunction>("data")!!
        assertEquals("22", functions.status("airConditioner"))
        // Besides the functions, the query reply carries an update-time entry.
        assertTrue(functions.any { it.funcName == "DigitalKeyFramework.function_name_update_time" })
    }

    @Test
    fun theCounterSentCountsTheSecondsSinceTheKeysStart() {
        signedInCaller(oem, wallet.url("wallet"))
        val keyId = "044558454401A1B2C3D4E5F60718293B"
        // A start in mid-year: the counter runs from that instant, not from the start of its year.
        val startDate = "2026-06-15 08:30:00"
        ownerKey(keyId, startDate, "2099-01-01 00:00:00")

        val set = setAirConditioner(keyId)
        assertEquals(set.toString(), 0, set.getInt("code"))
        // The start date is read as local time in the system zone; the space becomes a 'T' so
        // LocalDateTime.parse accepts it.
        val start = LocalDateTime.parse(startDate.replace(' ', 'T')).atZone(ZoneId.systemDefault()).toEpochSecond()
        // The 300 s tolerance absorbs the time between the request and this check; for example, a
        // start 1000 s ago passes for any counter from 701 to 1299.
        val expected = System.currentTimeMillis() / 1000 - start
        assertTrue("counter ${wallet.keys[keyId]!!.counter}, expected about $expected",
            Math.abs(wallet.keys[keyId]!!.counter - expected) < 300)
    }

    /** An owner key of the whitelisted car maker: in the applet, on this phone and tracked by the cloud. */
    private fun ownerKey(keyId: String, startDate: String, endDate: String) {
        // The key id goes under tag 0x89 with three further TLVs, and is sent straight to the
        // applet; its response is not checked.
        val tlv = Tlv.encode(0x89, ByteUtils.hexToBytes(keyId)) + Tlv.encode(0x9D, byteArrayOf(1)) +
            Tlv.encode(0x8D, "OPLUS TORDEREN DK".toByteArray()) + Tlv.encode(0x87, byteArrayOf(1))
        (SeStandIn.secureElement().applet(TlvTags.appletAid()) as TorderenApplet).process(Apdu(0x80, 0xE0, 0, 0, tlv, null))
        // The DB record uses the same key id string and a start and end date chosen by each test.
        DigitalKeyManager.getInstance(RuntimeEnvironment.getApplication()).saveDigitalKeyData(listOf(TorderenDkDatabean().apply {
            this.keyId = keyId; keyType = 1; status = 3; friendlyName = "my car"; vehicleOemId = "45584544"; brandId = "B1"
            this.startDate = startDate; this.endDate = endDate
            // The OEM data is built with an all-zero 6-byte MAC.
            oemData = ByteUtils.toHex(DigitalKeyUtil.buildOemData(1, "4200001234", ByteArray(16), true, ByteArray(6), false))
        }))
        // Keyed by the same hex string the assertions use to read the counter back.
        wallet.keys[keyId] = WalletCloudServer.Key(mapOf("keyId" to keyId))
    }

    private fun setAirConditioner(keyId: String) = request("DigitalKeyFramework.remoteVehicleControl", Bundle().apply {
        putByteArray("keyId", ByteUtils.hexToBytes(keyId)); putString("funcName", "airConditioner")
        // The control info is passed as the string array "16", "30".
        putInt("valueType", 0); putString("value", "22"); putStringArray("ctrlInfo", arrayOf("16", "30"))
    })
}

package com.oplus.cardigitalkey.torderen

import android.os.Bundle
import com.android.se.Apdu
import com.android.se.CardCrypto
import com.android.se.SeStandIn
import com.android.se.Tlv
import com.android.se.TorderenApplet
import com.oplus.cardigitalkey.dkf.key.DigitalKeyManager
import com.oplus.cardigitalkey.dkf.manager.CarKeyConfigureManager
import com.oplus.cardigitalkey.dkf.test.TestDigitalKeyApiManager
import com.oplus.cardigitalkey.torderen.TorderenKeySharingTest.Companion.PACKAGE
import com.oplus.cardigitalkey.torderen.TorderenKeySharingTest.Companion.request
import com.oplus.cardigitalkey.torderen.TorderenKeySharingTest.Companion.signedInCaller
import com.oplus.cardigitalkey.utils.ByteUtils
import com.oplus.cardigitalkey.utils.TlvTags
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.server.OemTsmServer
import standin.server.WalletCloudServer
import java.security.Signature

/** The TORDEREN key's local, cloud and SE jobs through the binder, on an owner key the binder created. */
@RunWith(RobolectricTestRunner::class)
class TorderenKeyJobsTest {
    /**
     * JUnit builds a new instance for each test, so each test gets its own servers; tearDown shuts
     * them down.
     */
    private val wallet = WalletCloudServer().apply { start() }
    private val oem = OemTsmServer().apply { start() }
    /**
     * A getter, so each use reads the current test's application.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // Points the signed-in caller at this test's OEM server and wallet URL.
        signedInCaller(oem, wallet.url("wallet"))
        // The accessory discovery service the car's key is registered with (bound once, by the first test's first request).
        TorderenCarRig.accessoryHost(app)
    }

    @After
    fun tearDown() {
        wallet.shutdown()
        oem.shutdown()
        TestDigitalKeyApiManager.instance.setTestConfig(null)
    }

    /** The owner's key, created as the car maker's app creates it; returns its id. */
    private fun ownerKey(): ByteArray {
        // The run-wide counter gives each key its own VIN and brand; for example, the third key
        // made in the run gets VIN3 and brand B3.
        val vehicle = WalletCloudServer.Vehicle("45584544", "VIN${++made}")
        // Registers the session id so that the createDigitalKey call below, which sends "0A0B0C",
        // resolves to this vehicle.
        wallet.sessions["0A0B0C"] = vehicle
        val created = request("DigitalKeyFramework.createDigitalKey", Bundle().apply {
            putString("friendlyName", "my car"); putByteArray("vehicleOemId", ByteUtils.hexToBytes(vehicle.oemId))
            putByteArray("vehicleId", vehicle.vehicleId.toByteArray()); putString("sessionId", "0A0B0C")
            putString("brandId", "B$made"); putString("authedModel", "M1"); putStringArrayList("wirelessCapabilities", arrayListOf("BLE"))
            putString("thirdPartyPackageName", PACKAGE)
        })
        assertEquals(created.toString(), 0, created.getInt("code"))
        // `single()` requires the cloud to hold exactly one key certificate; its map key, in hex,
        // is the new key's id.
        return ByteUtils.hexToBytes(wallet.keyCerts.keys.single())
    }

    /**
     * keyId is put before `args` runs, so `args` can add further values; every reply must carry
     * code 0.
     */
    private fun call(keyId: ByteArray, method: String, args: Bundle.() -> Unit = {}): Bundle =
        request("DigitalKeyFramework.$method", Bundle().apply { putByteArray("keyId", keyId); args() })
            .also { assertEquals(it.toString(), 0, it.getInt("code")) }

    @Test
    fun syncTakesTheCloudsStatusAndProfile() {
        val keyId = ownerKey()
        // The cloud's keys map is keyed by upper-case hex, hence uppercase().
        wallet.keys[ByteUtils.toHex(keyId).uppercase()]!!.status = "SUSPENDED"
        // The request says status 3 but the key ends at 4, so sync takes the cloud's status while
        // it keeps the proprietary data sent.
        call(keyId, "syncKeyInfo") { putInt("keyStatus", 3); putString("vehicleProprietaryData", "0102") }
        val key = DigitalKeyManager.getInstance(app).findKeyById(keyId)!!
        assertEquals(4, key.status)
        assertEquals("0102", key.vehicleProprietaryData)
        val profile = call(keyId, "getVehicleProfile").getString("data")!!
        // The profile's vehicleModel starts with the brand id made for this key, followed by a
        // slash.
        assertTrue(profile, profile.contains("\"vehicleModel\":\"B$made/"))
    }

    @Test
    fun suspendDisablesTheKeyInTheSeAndResumeEnablesIt() {
        val keyId = ownerKey()
        val applet = SeStandIn.secureElement().applet(TlvTags.appletAid()) as TorderenApplet
        // Asks the applet for the key's entry, with the key id under tag 0x89, and takes the first
        // byte found under tag 0x88.
        fun seStatus() = Tlv.deepFind(Tlv.parse(applet.process(Apdu(0x80, 0x80, 1, 0, Tlv.encode(0x89, keyId), null)).data), 0x88)!![0].toInt()
        // The stored status is what getDigitalKeyInfo hands out.
        fun status() = DigitalKeyManager.getInstance(app).findKeyById(keyId)!!.status
        fun manage(action: String) = call(keyId, "manageKey") { putString("action", action); putString("requestFrom", "DEVICE_LOCAL") }
        manage("SUSPEND")
        assertEquals("SUSPENDED", wallet.keys[ByteUtils.toHex(keyId).uppercase()]!!.status)
        // After SUSPEND the applet and the key DB both report 4.
        assertEquals(listOf(4, 4), listOf(seStatus(), status()))
        manage("RESUME")
        assertEquals("ACTIVE", wallet.keys[ByteUtils.toHex(keyId).uppercase()]!!.status)
        // After RESUME both report 3 again.
        assertEquals(listOf(3, 3), listOf(seStatus(), status()))
    }

    @Test
    fun uaAndBleFlagsAreKeptInTheKeysOemData() {
        val keyId = ownerKey()
        fun ua() = call(keyId, "getKeyUAEnabled") { putInt("type", 1) }.getInt("data")
        fun bleDisabled() = call(keyId, "getKeyBleDisabled").getBoolean("data")
        assertEquals(0, ua())
        // Setting a bypass duration of 2 turns UA on for type 1.
        call(keyId, "setKeyUAEnabled") { putInt("type", 1); putInt("bypassDuration", 2) }
        assertEquals(1, ua())
        // The applet holds the key's new OEM data too: UA time level 2.
        val applet = SeStandIn.secureElement().applet(TlvTags.appletAid()) as TorderenApplet
        val entry = applet.process(Apdu(0x80, 0x80, 1, 0, Tlv.encode(0x89, keyId), null)).data
        // Folds the tag bytes big-endian into an int, so bytes AB CD become 0xABCD. `and 0xFF`
        // keeps a byte above 0x7F from sign-extending. The third byte of the OEM data must be 2.
        assertEquals(2, Tlv.deepFind(Tlv.parse(entry), TlvTags.oemDataTag.fold(0) { a, b -> (a shl 8) or (b.toInt() and 0xFF) })!![2].toInt())

        assertEquals(false, bleDisabled())
        call(keyId, "setKeyBleDisabled") { putBoolean("status", true) }
        assertEquals(true, bleDisabled())
        // Setting the flag back shows it toggles both ways.
        call(keyId, "setKeyBleDisabled") { putBoolean("status", false) }
        assertEquals(false, bleDisabled())
    }

    @Test
    fun signatureAndMailbox() {
        val keyId = ownerKey()
        val data = "challenge".toByteArray()
        val signature = call(keyId, "requestSignature") { putByteArray("data", data) }.getByteArray("data")!!
        // Made by the applet's key that the cloud certified, over the data under tag 56.
        assertTrue(Signature.getInstance("SHA256withECDSAinP1363Format").run {
            // The public key of the cloud's certificate for this key; `first` is the certificate
            // in the stored pair.
            initVerify(wallet.keyCerts[ByteUtils.toHex(keyId).uppercase()]!!.first.publicKey)
            update(Tlv.encode(0x56, data))
            // P1363 format expects the raw r‖s signature, not DER.
            verify(signature)
        })
        call(keyId, "writeMailBox") { putInt("offset", 2); putByteArray("data", byteArrayOf(7, 8, 9)) }
        val read = call(keyId, "readMailBox") { putInt("offset", 1); putInt("length", 8) }.getByteArray("data")
        // Eight bytes are asked from offset 1 but four are expected: the 0 at offset 1, then the
        // bytes written at offsets 2 to 4.
        assertArrayEquals(byteArrayOf(0, 7, 8, 9), read)
    }

    @Test
    fun firstKeyInstallsTheAppletThroughTheTsm() {
        // A card without the second maker's applet (its module is on the card), never installed on this phone.
        val se = SeStandIn.secureElement()
        // The card's issuer domain gets a command naming the applet's AID under tag 0x4F and must
        // answer 0x9000 before any key is made.
        assertEquals(0x9000, se.isd.process(Apdu(0x80, 0xE4, 0, 0x80, Tlv.encode(0x4F, TlvTags.appletAid()), null)).sw)
        // Marks the applet as not installed, so key creation has to go through the TSM.
        CarKeyConfigureManager.saveTorderenInstallStatus(false)
        val keyId = ownerKey()
        // Exactly one TSM script ran, and it names the applet's AID in hex.
        assertEquals(listOf("CREATE_SSD " + CardCrypto.hex(TlvTags.appletAid())), oem.scriptsRun)
        assertTrue(CarKeyConfigureManager.isTorderenInstalled())
        val applet = se.applet(TlvTags.appletAid()) as TorderenApplet
        // The applet now installed knows the new key.
        assertEquals(0x9000, applet.process(Apdu(0x80, 0x80, 1, 0, Tlv.encode(0x89, keyId), null)).sw)
    }

    @Test
    fun olderAppletIsUpgradedThroughTheTsm() {
        // Puts an applet with different constructor bytes under the same AID before any key is
        // made; key creation then runs exactly one UPGRADE script.
        SeStandIn.secureElement().install(TlvTags.appletAid(), TorderenApplet(byteArrayOf(1, 0, 0)))
        ownerKey()
        assertEquals(listOf("UPGRADE " + CardCrypto.hex(TlvTags.appletAid())), oem.scriptsRun)
    }

    // The key DB outlives a test: each test's car is another, and of another brand, as each test's cloud has its own OEM CA.
    companion object { var made = 0 }
}

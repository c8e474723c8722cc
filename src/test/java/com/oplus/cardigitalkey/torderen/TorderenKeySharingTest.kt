/*
 * Drives the owner and friend sides of key sharing through the service's binder against in-process
 * cloud, TSM and secure-element servers. Each test instance starts its own wallet and OEM servers,
 * setUp signs the caller in and points the test config at them, and tearDown shuts them down and
 * clears that config. The tests call request(), which binds a fresh service per call and pumps the
 * main looper until the callback answers. They then check three places: the reply bundle, what the
 * wallet server recorded (keyCerts, keys, shares) and what the app stored through
 * DigitalKeyManager.
 */
package com.oplus.cardigitalkey.torderen

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Bundle
import android.os.Looper
import com.android.se.Apdu
import com.android.se.CardCrypto
import com.android.se.SeStandIn
import com.android.se.Tlv
import com.android.se.TorderenApplet
import com.heytap.usercenter.accountsdk.UserCenterService
import com.jalrovik.utils.AppUtil
import com.oplus.cardigitalkey.TorderenDigitalKeyService
import com.oplus.cardigitalkey.account.AccountManager
import com.oplus.cardigitalkey.dkf.activity.StatementHelper
import com.oplus.cardigitalkey.dkf.key.DigitalKeyManager
import com.oplus.cardigitalkey.dkf.manager.CarKeyConfigureManager
import com.oplus.cardigitalkey.dkf.test.TestDigitalKeyApiManager
import com.oplus.cardigitalkey.utils.ByteUtils
import com.oplus.cardigitalkey.utils.TlvTags
import org.bouncycastle.asn1.x500.X500Name
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBinder
import org.torderen.android.digitalkey.DigitalKeyData
import org.torderen.android.digitalkey.IDigitalKeyCallback
import org.torderen.android.digitalkey.IDigitalKeyFrameworkClient
import standin.keystore.AndroidKeyStoreStandIn
import standin.server.CarControlCloudServer
import standin.server.OemTsmServer
import standin.server.WalletCloudServer
import java.time.LocalDateTime
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** Owner and friend sides of a TORDEREN key through the binder, with the wallet cloud and the SE stand-ins. */
@RunWith(RobolectricTestRunner::class)
class TorderenKeySharingTest {
    /**
     * Built once per test instance, so each test method gets fresh servers with empty sessions,
     * keys and shares.
     */
    private val wallet = WalletCloudServer().apply { start() }
    private val oem = OemTsmServer().apply { start() }
    // The car of the shipped whitelist's car maker (OEMID 45584544, package com.example.carkeytest).
    private val vehicle = WalletCloudServer.Vehicle("45584544", "VIN0001")

    /**
     * No car-control URL is passed here, so it defaults to ""; friendConfirmsASharing calls
     * signedInCaller again with one.
     */
    @Before
    fun setUp() = signedInCaller(oem, wallet.url("wallet"))

    @After
    fun tearDown() {
        wallet.shutdown()
        oem.shutdown()
        // Clearing the config keeps later tests from reaching servers that are now shut down.
        TestDigitalKeyApiManager.instance.setTestConfig(null)
    }

    @Test
    fun ownerCreatesAKeyAndSharesIt() {
        // The owner session id used below, and again as ownerSessionId in the share request,
        // resolves to this car on the wallet server.
        wallet.sessions["0A0B0C"] = vehicle
        val created = request("DigitalKeyFramework.createDigitalKey", Bundle().apply {
            putString("friendlyName", "my car"); putByteArray("vehicleOemId", ByteUtils.hexToBytes(vehicle.oemId))
            putByteArray("vehicleId", vehicle.vehicleId.toByteArray()); putString("sessionId", "0A0B0C")
            putString("brandId", "B1"); putString("authedModel", "M1"); putStringArrayList("wirelessCapabilities", arrayListOf("BLE"))
            putString("thirdPartyPackageName", PACKAGE)
        })
        // The whole reply bundle is the failure message, so a non-zero code shows the service's
        // error details; 0 is success here.
        assertEquals(created.toString(), 0, created.getInt("code"))
        assertNotNull(created.getParcelable<DigitalKeyData>("data"))
        // The cloud signed the applet's key and tracks it; the key is stored with the car's BLE address the applet decrypted.
        val keyId = wallet.keyCerts.keys.single()
        assertTrue(wallet.keys.containsKey(keyId))
        // The !! fails the test if the app did not store a key under the id the cloud certified.
        val key = DigitalKeyManager.getInstance(RuntimeEnvironment.getApplication()).findKeyById(keyId)!!
        // 1 for the owner's key, against 2 for the friend's key in friendConfirmsASharing.
        assertEquals(1, key.keyType)
        val applet = SeStandIn.secureElement().applet(TlvTags.appletAid()) as TorderenApplet
        // Status word 0x9000 to a command carrying the key id under tag 0x89 shows the applet
        // holds this key.
        assertEquals(0x9000, applet.process(Apdu(0x80, 0x80, 1, 0, Tlv.encode(0x89, ByteUtils.hexToBytes(keyId)), null)).sw)
        // Compared ignoring case, since only the hex digits matter.
        assertTrue(key.oemData, key.oemData.contains(CardCrypto.hex(vehicle.bleAddress), true))

        val shared = request("DigitalKeyFramework.shareDigitalKey", Bundle().apply {
            putByteArray("keyId", ByteUtils.hexToBytes(keyId)); putString("friendlyName", "friend")
            // The end date travels as a Serializable LocalDateTime seven days ahead, and one
            // further share is allowed.
            putSerializable("endDate", LocalDateTime.now().plusDays(7)); putString("keyPrivilege", "01")
            putInt("shareableKeys", 1); putString("ownerSessionId", "0A0B0C")
        })
        assertEquals(shared.toString(), 0, shared.getInt("code"))
        // The owner's applet certified the cloud's intermediate key, and the share is offered under the id returned.
        val share = wallet.shares[shared.getString("data")]!!
        // The check is the verify call itself: the test fails only if it throws, so the
        // certificate must be signed by the key in the owner's certificate.
        share.midCert!!.verify(wallet.keyCerts[keyId]!!.first.publicKey)
    }

    @Test
    fun friendConfirmsASharing() {
        // Keyed by the OEM id with brand B2 and model M1, the same brand and model the confirm
        // request sends.
        val carControl = CarControlCloudServer(mapOf(("45584544-B2" to "M1") to setOf(5, 8))).apply { start() }
        // The finally shuts this server down even when an assertion fails, since tearDown knows
        // nothing of it.
        try {
            // Replaces the config setUp made, adding the car-control URL.
            signedInCaller(oem, wallet.url("wallet"), carControl.url())
            wallet.sessions["0D0E"] = vehicle
            // Another brand than the owner test's: the app keeps the OEM CA certificates it fetched by OEM and brand.
            // The owner's phone has offered a share: the cloud's intermediate key, certified by the owner's key.
            val owner = CardCrypto.newP256()
            wallet.shares["5A5A"] = WalletCloudServer.Share(vehicle).apply {
                // Signed with the owner's private key over the public key of the share's own
                // midKeys, with serial 1 and an empty list as the last argument.
                midCert = CardCrypto.issue(X500Name("CN=owner"), owner.private, X500Name("CN=share"), midKeys.public, 1, emptyList())
            }
            // Only the share id varies between the refused and the accepted confirmation;
            // everything else is fixed.
            fun confirm(shareId: String) = request("DigitalKeyFramework.confirmDigitalKeySharing", Bundle().apply {
                putString("friendlyName", "from owner"); putString("friendSessionId", "0D0E"); putString("shareId", shareId)
                putString("brandId", "B2"); putStringArrayList("wirelessCapabilities", arrayListOf("BLE"))
                putString("authedModel", "M1"); putString("thirdPartyPackageName", PACKAGE)
            })
            // A share the cloud does not know is refused, and nothing of the key is kept.
            assertEquals(20012, confirm("0000").getInt("code"))
            // Looks for keyType 2 among all of the package's keys, so a partly saved friend key
            // would fail this too.
            assertTrue(DigitalKeyManager.getInstance(RuntimeEnvironment.getApplication()).getAllDigitalKeyData(PACKAGE).none { it.keyType == 2 })
            val reply = confirm("5A5A")
            assertEquals(reply.toString(), 0, reply.getInt("code"))
            assertNotNull(reply.getParcelable<DigitalKeyData>("data"))
            // The cloud tracks exactly one key in this test, the friend's, because this instance's
            // servers started empty and no owner key was created.
            val keyId = wallet.keys.keys.single()
            val key = DigitalKeyManager.getInstance(RuntimeEnvironment.getApplication()).findKeyById(keyId)!!
            assertEquals(2, key.keyType)
            // The stored vehicleId is the hex of the VIN string's bytes, compared ignoring case.
            assertTrue(key.vehicleId, key.vehicleId.equals(ByteUtils.toHex(vehicle.vehicleId.toByteArray()), true))
            // The friend's key must carry the car's broadcast key, where the owner test checked
            // the BLE address.
            assertTrue(key.oemData, key.oemData.contains(CardCrypto.hex(vehicle.broadcastKey), true))
            // The friend's key shares on: its applet attests the cloud's sharing request, and a share is offered.
            val shared = request("DigitalKeyFramework.shareDigitalKey", Bundle().apply {
                putByteArray("keyId", ByteUtils.hexToBytes(keyId)); putString("friendlyName", "friend of friend")
                putSerializable("endDate", LocalDateTime.now().plusDays(7)); putString("keyPrivilege", "01")
                // No further shares are allowed from this one.
                putInt("shareableKeys", 0); putString("ownerSessionId", "0D0F")
            })
            assertEquals(shared.toString(), 0, shared.getInt("code"))
            // The new share is recorded against the same car as the one the friend received.
            assertEquals(vehicle, wallet.shares[shared.getString("data")]!!.vehicle)
        } finally {
            carControl.shutdown()
        }
    }

    companion object {
        /**
         * The package the test installs and reports as the binder caller in signedInCaller.
         */
        const val PACKAGE = "com.example.carkeytest"

        /** The user agreed and is signed in; the whitelisted car maker's app holds the BLE permission; servers on 127.0.0.1. */
        fun signedInCaller(oem: OemTsmServer, walletUrl: String, carControlUrl: String = "") {
            // AppUtil needs the context before any of the app code below runs.
            val app = RuntimeEnvironment.getApplication()
            AppUtil.setContext(app)
            SeStandIn.awaitIdle()
            AndroidKeyStoreStandIn.install()
            // The applet was installed before, and the TSM put the SCP03 keys it hands this phone on the card.
            CarKeyConfigureManager.saveTorderenInstallStatus(true)
            val scp03 = ByteUtils.hexToBytes("2B7E151628AED2A6ABF7158809CF4F3C")
            SeStandIn.secureElement().putKeySet(0x30, scp03, scp03)
            // The TSM looks up this phone's keys by its CPLC in lowercase hex joined to a fixed
            // hex string; key version 0x30 matches the key set put on the card just above.
            oem.ssdKeys[CardCrypto.hex(SeStandIn.secureElement().cplc).lowercase() + "F00000004943434F41444B412021"] =
                mapOf("key1" to CardCrypto.hex(scp03), "key2" to CardCrypto.hex(scp03), "key3" to CardCrypto.hex(scp03), "keySetVersion" to 0x30)
            StatementHelper.setAgreeUserStatement(app, true)
            AccountManager.getInstance().initSdk()
            // The same account id shows up in the oemData built by TorderenRemoteControlTest.
            UserCenterService.signIn("4200001234")
            shadowOf(app).grantPermissions("android.permission.BLUETOOTH_CONNECT", "android.permission.BLUETOOTH_SCAN")
            // An empty carControlUrl is passed through as it is.
            TestDigitalKeyApiManager.instance.setTestConfig(TestDigitalKeyApiManager.TestConfig(oemServerUrl = oem.url(), walletUrl = walletUrl, carControlUrl = carControlUrl))
            val pm = shadowOf(app.packageManager)
            pm.installPackage(PackageInfo().apply {
                packageName = PACKAGE
                // The uid here must equal the one given to setNameForUid and setCallingUid below,
                // or the caller's package will not resolve.
                applicationInfo = ApplicationInfo().apply { packageName = PACKAGE; uid = 10123 }
                requestedPermissions = arrayOf("com.oppo.permission.safe.BLUETOOTH")
                requestedPermissionsFlags = intArrayOf(PackageInfo.REQUESTED_PERMISSION_GRANTED)
            })
            pm.setNameForUid(10123, PACKAGE)
            // Binder calls now appear to come from PACKAGE, so caller checks in the service see
            // the installed app.
            ShadowBinder.setCallingUid(10123)
        }

        /** Calls the binder's request and waits for its reply, running the main looper meanwhile. */
        fun request(method: String, params: Bundle): Bundle {
            // A new service is built and created for each call, so nothing carries over between
            // requests except stored data and the servers.
            val service = Robolectric.buildService(TorderenDigitalKeyService::class.java).create().get()
            // Within one process asInterface returns the local stub, so the call runs in-process
            // with no parcelling.
            val client = IDigitalKeyFrameworkClient.Stub.asInterface(service.onBind(Intent()))
            val done = CountDownLatch(1)
            // Set inside the callback; the latch's countDown and await make the write visible to
            // this thread.
            var reply: Bundle? = null
            client.request(method, params, object : IDigitalKeyCallback.Stub() {
                override fun onResult(result: Bundle) { reply = result; done.countDown() }
            })
            // The 60-second deadline bounds the wait when the service never answers.
            val end = System.currentTimeMillis() + 60_000
            // Polls every 10 ms and idles the paused main looper between polls, so work the
            // service posts to the main thread can run and reach the callback.
            while (!done.await(10, TimeUnit.MILLISECONDS) && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle()
            }
            // A missing reply fails with the method name rather than returning null to the test.
            return reply ?: throw AssertionError("no reply to $method")
        }
    }
}

package com.oplus.cardigitalkey

import android.Manifest
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.nfc.NfcAdapter
import android.os.Looper
import com.android.se.Apdu
import com.android.se.CardCrypto
import com.android.se.DkaApplet
import com.android.se.SeStandIn
import com.android.se.Tlv
import com.heytap.usercenter.accountsdk.UserCenterService
import com.jalrovik.utils.AppUtil
import com.oplus.cardigitalkey.account.AccountManager
import com.oplus.cardigitalkey.dkf.activity.StatementHelper
import com.oplus.cardigitalkey.dkf.manager.CarKeyBleManager
import com.oplus.cardigitalkey.dkf.manager.CarKeyEndpointManager
import com.oplus.cardigitalkey.dkf.manager.ConfigureManager
import com.oplus.cardigitalkey.dkf.test.TestDigitalKeyApiManager
import com.oplus.cardigitalkey.rus.RusManager
import com.oplus.cardigitalkey.utils.ConfigUtil
import com.oplus.cardigitalkey.utils.TlvTags
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowBinder
import org.robolectric.shadows.ShadowBluetoothDevice
import org.solrafen.android.ccc.digitalkey.DigitalKeyData
import org.solrafen.android.ccc.digitalkey.DigitalKeySharingSession
import org.solrafen.android.ccc.digitalkey.DigitalKeySignatureResult
import org.solrafen.android.ccc.digitalkey.IDigitalKeyCallback
import org.solrafen.android.ccc.digitalkey.IDigitalKeyFramework
import standin.car.BleCar
import standin.car.NfcReaderCar
import standin.server.OemTsmServer
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.security.spec.PKCS8EncodedKeySpec
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit

/** Owner pairing over BLE asked through CarDigitalKeyService's binder, the stand-in car on the L2CAP link. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [CarKeyBlePairingTest.CarLink::class])
class CarKeyBlePairingTest {
    private val ctx = RuntimeEnvironment.getApplication()
    /**
     * Started in setUp and shut down in tearDown; its url goes into the test config, and tests
     * read key status from its keys map.
     */
    private lateinit var server: OemTsmServer

    /**
     * Reads a whole raw resource into memory; used for the DER certificates and keys below.
     */
    private fun raw(id: Int) = ctx.resources.openRawResource(id).readBytes()
    private fun x509(der: ByteArray) = CertificateFactory.getInstance("X.509").generateCertificate(der.inputStream()) as X509Certificate
    /**
     * Expects the PKCS#8 DER encoding of an EC key; any other encoding makes generatePrivate
     * throw.
     */
    private fun privateKey(der: ByteArray) = KeyFactory.getInstance("EC").generatePrivate(PKCS8EncodedKeySpec(der))

    /** The car's side of the link layer: its L2CAP server, and the LE bond the phone asks for with the car's OOB data. */
    @Implements(BluetoothDevice::class)
    class CarLink : ShadowBluetoothDevice() {
        // The real device behind this shadow; it is put into the bond broadcast so receivers can
        // tell which device bonded.
        @RealObject
        private lateinit var device: BluetoothDevice

        // Makes the socket as the base shadow does, then gives its output sink and input feeder to
        // BleCar.accept, so the phone's writes reach the car and the car's replies arrive as
        // socket input; with car null the socket is returned as made.
        @Implementation
        override fun createInsecureL2capChannel(psm: Int): BluetoothSocket = super.createInsecureL2capChannel(psm).also {
            car?.accept(shadowOf(it).outputStreamSink, shadowOf(it).inputStreamFeeder)
        }

        @Implementation
        override fun createBond(): Boolean {
            // The state is set before the broadcast, so a receiver that reads the device's bond
            // state already sees BOND_BONDED.
            setBondState(BluetoothDevice.BOND_BONDED)
            RuntimeEnvironment.getApplication().sendBroadcast(Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device).putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED)
                .putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.BOND_BONDING))
            // Counts down the car's bonded latch; the BLE test checks that it reached 0, which
            // shows createBond ran.
            car?.bonded?.countDown()
            return true
        }

        companion object {
            /**
             * Shared by every shadowed device: createKeyBle sets it before binding the service,
             * and tearDown clears it so a later test's sockets never reach an earlier car.
             */
            var car: BleCar? = null
        }
    }

    /**
     * Records key data as "status <s>", errors as "error <code>" and void results as "void"; the
     * other callbacks are ignored. The list is thread-safe, so until's loop can read it while
     * answers are appended.
     */
    private class Answers : IDigitalKeyCallback.Stub() {
        val got = CopyOnWriteArrayList<String>()
        override fun onDigitalKeyDataResult(data: DigitalKeyData?) { got += "status ${data?.status}" }
        override fun onRemoteError(errorCode: Int) { got += "error $errorCode" }
        override fun onVoidResult() { got += "void" }
        override fun onBooleanResult(value: Boolean) {}
        override fun onStringListResult(list: MutableList<String>?) {}
        override fun onIntegerResult(value: Int) {}
        override fun onByteListResult(bytes: ByteArray?) {}
        override fun onDigitalKeySharingSessionResult(s: DigitalKeySharingSession?) {}
        override fun onDigitalKeySignatureResult(r: DigitalKeySignatureResult?) {}
        override fun onIntListResult(values: IntArray?) {}
    }

    @Before
    fun setUp() {
        AppUtil.setContext(ctx)
        org.robolectric.shadows.ShadowLog.stream = System.out
        SeStandIn.awaitIdle()
        CarKeyEndpointManager.reset()
        ConfigUtil.testMode = true
        ConfigUtil.offlineAuth = false
        // Removing BC before inserting it at position 1 keeps exactly one BouncyCastle provider,
        // ranked first, however many tests run.
        java.security.Security.removeProvider("BC")
        java.security.Security.insertProviderAt(org.bouncycastle.jce.provider.BouncyCastleProvider(), 1)
        StatementHelper.setAgreeUserStatement(ctx, true)
        AccountManager.getInstance().initSdk()
        // The account signed in here is the same one createKeyBle later passes to
        // createDigitalKeyBle.
        UserCenterService.signIn("4200001234")
        shadowOf(ctx.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        shadowOf(NfcAdapter.getDefaultAdapter(ctx)).setEnabled(true)
        val deviceOemCa = raw(R.raw.device_oem_ca)
        // Index 0 and index 9 both hold the device OEM CA; the other indices hold the vehicle OEM
        // CA and certificates signed by it.
        server = OemTsmServer(x509(deviceOemCa), privateKey(raw(R.raw.device_oem_ca_private_key)), mapOf(
            0 to deviceOemCa, 1 to raw(R.raw.vehicle_oem_ca), 2 to raw(R.raw.device_oem_ca_signed_by_vehicle_oem_ca),
            3 to raw(R.raw.vehicle_enc_cert_signed_by_vehicle_oem_ca), 4 to raw(R.raw.vehicle_sig_cert_signed_by_vehicle_oem_ca),
            9 to deviceOemCa))
        server.start()
        // The provider is registered before onConfigUpdated is triggered, so the RUS update can
        // query that authority.
        Robolectric.setupContentProvider(CarKeyServersBase.RusProvider::class.java, "com.oplus.romupdate.provider")
        RusManager.getInstance(ctx).handler.onConfigUpdated()
        TestDigitalKeyApiManager.instance.setTestConfig(TestDigitalKeyApiManager.TestConfig(oemServerUrl = server.url()))
        TestDigitalKeyApiManager.instance.isRealDevice = true // the car bonds out of band
        shadowOf(ctx).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_PRIVILEGED)
        shadowOf(ctx.getSystemService(BluetoothManager::class.java)!!.adapter).setEnabled(true)
    }

    @After
    fun tearDown() {
        // Resets the calling uid that createKeyBle set through ShadowBinder.
        ShadowBinder.reset()
        server.shutdown()
        TestDigitalKeyApiManager.instance.setTestConfig(null)
        ConfigUtil.testMode = false
        // Sets testMode false and offlineAuth true, the reverse of what setUp set.
        ConfigUtil.offlineAuth = true
        CarKeyEndpointManager.reset()
        ConfigureManager.getPublicDataList().clear()
        CarLink.car = null
    }

    /**
     * The wallet, holding the PRIVILEGED permission, asks for a key over BLE with the car in
     * reach, whose reader knows [carPassword] (none: it does not pair). Gives the car, the wallet's
     * answers and the binder.
     */
    private fun createKeyBle(carPassword: String?): Triple<BleCar, Answers, IDigitalKeyFramework> {
        SeStandIn.install()
        // One uid serves as the package's uid, its name lookup and the calling uid, so the service
        // sees the wallet as the caller.
        val uid = 10123
        shadowOf(ctx.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.jalrovik.wallet"
            // Prefixes each suffix into a full permission name; the flags array below marks both
            // granted, in the same order.
            requestedPermissions = arrayOf("PRIVILEGED", "WRITE").map { "org.solrafen.android.digitalkey.permission.DIGITAL_KEY_$it" }.toTypedArray()
            requestedPermissionsFlags = IntArray(2) { PackageInfo.REQUESTED_PERMISSION_GRANTED }
            signatures = arrayOf(Signature(WALLET_CERT))
            applicationInfo = ApplicationInfo().apply { packageName = "com.jalrovik.wallet"; this.uid = uid }
        })
        shadowOf(ctx.packageManager).setNameForUid(uid, "com.jalrovik.wallet")
        ShadowBinder.setCallingUid(uid)
        // With no password there is no reader, and the car is built with pairing null.
        val reader = carPassword?.let {
            NfcReaderCar(it, x509(raw(R.raw.vehicle_oem_ca)),
                privateKey(javaClass.getResourceAsStream("/pki/vehicle_oem_ca_private_key.der")!!.readBytes()))
        }
        val car = BleCar(null, pairing = reader)
        val device = ctx.getSystemService(BluetoothManager::class.java)!!.adapter.getRemoteDevice(car.address)
        // When the phone opens GATT to this device, the car's service becomes discoverable and the
        // connection to the car's address is reported.
        shadowOf(device).setGattConnectionInterceptor { gatt ->
            shadowOf(gatt).addDiscoverableService(car.gattService())
            shadowOf(gatt).notifyConnection(car.address)
        }
        CarLink.car = car
        val service = IDigitalKeyFramework.Stub.asInterface(
            Robolectric.buildService(CarDigitalKeyService::class.java).create().bind().get().onBind(Intent()))
        val answers = Answers()
        // Results arrive later through answers; callers wait for them with until.
        service.createDigitalKeyBle("482913", "My car", "BMW1", "4200001234", answers, device)
        return Triple(car, answers, service)
    }

    /**
     * Polls for up to 120 s, idling the main looper and sleeping 20 ms between checks. On timeout
     * it returns without failing, so the test's assertions report the failure.
     */
    private fun until(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 120_000
        while (System.currentTimeMillis() < deadline && !done()) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /** The DKA's VIEW of its keys: a live flag and the key id for each. */
    private fun keysInTheSe(): String {
        // The first command's response byte at index 1 becomes the length in the second command's
        // 0x80 TLV. The second response is returned as hex: "" when no key exists, and "01" plus
        // the key id for one live key.
        val dka = SeStandIn.secureElement().applet(TlvTags.getPersoAppletId()) as DkaApplet
        val length = dka.process(Apdu(0x80, 0x76, 0, 0, ByteArray(0), null)).data[1]
        return CardCrypto.hex(dka.process(Apdu(0x80, 0xB0, 0, 0, Tlv.encode(0x80, byteArrayOf(length)), null)).data)
    }

    @Test
    fun theCarPairsAnOwnerKeyOverBleThatEndsActiveInTheSeAndTheCloud() {
        val (car, answers) = createKeyBle("482913")
        until { answers.got.any { it == "status STATUS_ACTIVE" || it.startsWith("error") } }
        // the key is made and its chain verified by the car, the car's OOB data bonded the phone;
        // a phone without UWB does no fast pairing: the key goes on to tracking and activation
        assertEquals("", car.paired.poll(30, TimeUnit.SECONDS))
        assertEquals(listOf("CREATE_INIT_OVER", "CREATE_PHASE_TWO_BEFORE", "CREATE_PHASE_TWO", "CREATE_PHASE_TWO_AFTER",
            "CREATE_PHASE_THREE", "CREATE_PHASE_FOUR", "CREATE_PHASE_OVER", "ACTIVE").map { "status STATUS_$it" }, answers.got)
        assertEquals(0L, car.bonded.count)
        // Computed from the public key of the car's pairing endpoint certificate. The server map
        // is keyed in lowercase, so the lookup below lowercases it.
        val keyId = CardCrypto.hex(CardCrypto.keyId(car.pairing!!.endpointCert!!.publicKey))
        assertEquals("01$keyId", keysInTheSe())
        assertEquals("ACTIVE", server.keys[keyId.lowercase()]?.get("status"))
    }

    @Test
    fun cancellingWhileTheCarIsAwaitedStopsThePairingAndLeavesNoKey() {
        // With no car password, the car connects but never pairs, so the request stays waiting
        // when the cancel comes.
        val (car, answers, service) = createKeyBle(null)
        val device = ctx.getSystemService(BluetoothManager::class.java)!!.adapter.getRemoteDevice(car.address)
        until { CarKeyBleManager.isDeviceConnected(device) }
        val cancel = Answers()
        service.cancelCreateKey(cancel)
        // the caller is told, the pairing and its link are gone, no key anywhere
        assertEquals(listOf("void"), cancel.got)
        assertEquals(listOf("status STATUS_CREATE_INIT_OVER", "error 30004"), answers.got)
        assertNull(CarKeyEndpointManager.findPairingMachine())
        assertFalse(CarKeyBleManager.isDeviceConnected(device))
        assertEquals("", keysInTheSe())
        assertEquals(emptySet<String>(), server.keys.keys)
    }

    companion object {
        /**
         * Hex characters given to Signature as the wallet package's signing certificate.
         */
        private const val WALLET_CERT = "3082010a0201"
    }
}

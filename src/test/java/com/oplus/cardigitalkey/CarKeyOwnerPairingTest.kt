package com.oplus.cardigitalkey

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.Signature
import android.database.MatrixCursor
import android.net.Uri
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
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
import com.oplus.cardigitalkey.dkf.event.ApduEventService
import com.oplus.cardigitalkey.dkf.manager.CarKeyEndpointManager
import com.oplus.cardigitalkey.dkf.manager.ConfigureManager
import com.oplus.cardigitalkey.dkf.test.TestDigitalKeyApiManager
import com.oplus.cardigitalkey.rus.RusManager
import com.oplus.cardigitalkey.utils.ConfigUtil
import com.oplus.cardigitalkey.utils.TlvTags
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBinder
import org.solrafen.android.ccc.digitalkey.DigitalKeyData
import org.solrafen.android.ccc.digitalkey.DigitalKeySharingSession
import org.solrafen.android.ccc.digitalkey.DigitalKeySignatureResult
import org.solrafen.android.ccc.digitalkey.IDigitalKeyCallback
import org.solrafen.android.ccc.digitalkey.IDigitalKeyFramework
import standin.car.NfcField
import standin.car.NfcReaderCar
import standin.server.OemTsmServer
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.security.spec.PKCS8EncodedKeySpec
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

/** Owner pairing asked through CarDigitalKeyService's binder, with the stand-in car as the NFC reader. */
@RunWith(RobolectricTestRunner::class)
class CarKeyOwnerPairingTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private lateinit var server: OemTsmServer
    private lateinit var service: IDigitalKeyFramework

    private fun raw(id: Int) = ctx.resources.openRawResource(id).readBytes()
    private fun x509(der: ByteArray) = CertificateFactory.getInstance("X.509").generateCertificate(der.inputStream()) as X509Certificate
    private fun privateKey(der: ByteArray) = KeyFactory.getInstance("EC").generatePrivate(PKCS8EncodedKeySpec(der))

    /** What the calling app heard: "status <s>" for each key data, "error <code>". */
    private class Answers : IDigitalKeyCallback.Stub() {
        val got = CopyOnWriteArrayList<String>()
        override fun onDigitalKeyDataResult(data: DigitalKeyData?) { got += "status ${data?.status}" }
        override fun onRemoteError(errorCode: Int) { got += "error $errorCode" }
        override fun onBooleanResult(value: Boolean) {}
        override fun onStringListResult(list: MutableList<String>?) { got += "list $list" }
        override fun onVoidResult() {}
        override fun onIntegerResult(value: Int) {}
        override fun onByteListResult(bytes: ByteArray?) {}
        override fun onDigitalKeySharingSessionResult(s: DigitalKeySharingSession?) {}
        override fun onDigitalKeySignatureResult(r: DigitalKeySignatureResult?) {}
        override fun onIntListResult(values: IntArray?) {}
    }

    /** The ROM-update service's provider: the shipped whitelist, naming the wallet's real signer. */
    class RusProvider : ContentProvider() {
        override fun onCreate() = true
        override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?) = MatrixCursor(arrayOf("xml")).apply {
            addRow(arrayOf(context!!.assets.open("app_dkf_torderen_app_white_list.xml").reader().readText()
                .replace("packageName=\"com.jalrovik.wallet\" signature=\"${"0".repeat(64)}\"", "packageName=\"com.jalrovik.wallet\" signature=\"$WALLET_SIGNER\"")))
        }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0
    }

    @Before
    fun setUp() {
        AppUtil.setContext(ctx)
        org.robolectric.shadows.ShadowLog.stream = System.out
        SeStandIn.awaitIdle()
        CarKeyEndpointManager.reset()
        ConfigUtil.flagC = true // the SE stand-in's built-in SCP03 keys
        ConfigUtil.flagE = false // certificates from the cloud
        // as on a phone, whose platform "BC" the app's start replaces with BouncyCastle, first in line
        java.security.Security.removeProvider("BC")
        java.security.Security.insertProviderAt(org.bouncycastle.jce.provider.BouncyCastleProvider(), 1)
        StatementHelper.setAgreeUserStatement(ctx, true)
        AccountManager.getInstance().initSdk()
        UserCenterService.signIn("4200001234")
        shadowOf(ctx.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        shadowOf(NfcAdapter.getDefaultAdapter(ctx)).setEnabled(true)
        val deviceOemCa = raw(R.raw.device_oem_ca)
        server = OemTsmServer(x509(deviceOemCa), privateKey(raw(R.raw.device_oem_ca_private_key)), mapOf(
            0 to deviceOemCa, 1 to raw(R.raw.vehicle_oem_ca), 2 to raw(R.raw.device_oem_ca_signed_by_vehicle_oem_ca),
            3 to raw(R.raw.vehicle_enc_cert_signed_by_vehicle_oem_ca), 4 to raw(R.raw.vehicle_sig_cert_signed_by_vehicle_oem_ca),
            9 to deviceOemCa))
        server.start()
        Robolectric.setupContentProvider(RusProvider::class.java, "com.oplus.romupdate.provider")
        RusManager.getInstance(ctx).handler.onConfigUpdated()
        TestDigitalKeyApiManager.instance.setTestConfig(TestDigitalKeyApiManager.TestConfig(oemServerUrl = server.url()))
    }

    @After
    fun tearDown() {
        ShadowBinder.reset()
        server.shutdown()
        TestDigitalKeyApiManager.instance.setTestConfig(null)
        ConfigUtil.flagC = false
        ConfigUtil.flagE = true
        CarKeyEndpointManager.reset()
        ConfigureManager.getPublicDataList().clear() // the instance CAs made on this test's card
    }

    /**
     * The wallet, holding the PRIVILEGED and READ permissions, asks the service for a key with [password];
     * then the car knowing [carPassword] taps the phone's NFC until it is done. Gives the car and
     * what the wallet heard, once it heard a final result.
     */
    private fun pair(password: String, carPassword: String): Pair<NfcReaderCar, Answers> {
        val se = SeStandIn.install()
        val uid = 10123
        shadowOf(ctx.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.jalrovik.wallet"
            requestedPermissions = arrayOf("PRIVILEGED", "READ").map { "org.solrafen.android.digitalkey.permission.DIGITAL_KEY_$it" }.toTypedArray()
            requestedPermissionsFlags = IntArray(2) { PackageInfo.REQUESTED_PERMISSION_GRANTED }
            signatures = arrayOf(Signature(WALLET_CERT))
            applicationInfo = ApplicationInfo().apply { packageName = "com.jalrovik.wallet"; this.uid = uid }
        })
        shadowOf(ctx.packageManager).setNameForUid(uid, "com.jalrovik.wallet")
        ShadowBinder.setCallingUid(uid)
        service = IDigitalKeyFramework.Stub.asInterface(Robolectric.buildService(CarDigitalKeyService::class.java).create().bind().get().onBind(Intent()))
        val answers = Answers()
        service.createDigitalKey(password, "My car", "BMW1", "4200001234", answers)

        val hce = Robolectric.buildService(ApduEventService::class.java).create().get()
        val field = NfcField(ctx, se, listOf(TlvTags.dkfAid()), { hce.processCommandApdu(it, null) }, { hce.onDeactivated(it) })
        val car = NfcReaderCar(carPassword, x509(raw(R.raw.vehicle_oem_ca)),
            privateKey(javaClass.getResourceAsStream("/pki/vehicle_oem_ca_private_key.der")!!.readBytes()))
        val tap = thread(isDaemon = true) { runCatching { car.pair(field, 60_000) }.onFailure { it.printStackTrace() } }
        val deadline = System.currentTimeMillis() + 120_000
        while (System.currentTimeMillis() < deadline && answers.got.none { it == "status STATUS_ACTIVE" || it.startsWith("error") }) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        tap.join(5_000)
        return car to answers
    }

    companion object {
        private const val WALLET_CERT = "3082010a0201"
        private val WALLET_SIGNER = MessageDigest.getInstance("SHA-256").digest(Signature(WALLET_CERT).toByteArray()).joinToString("") { "%02x".format(it) }
    }

    @Test
    fun theCarPairsAnOwnerKeyThatEndsActiveInTheSeAndTheCloud() {
        val (car, answers) = pair("482913", "482913")
        assertEquals(listOf("CREATE_INIT_OVER", "CREATE_START", "CREATE_PHASE_TWO_BEFORE", "CREATE_PHASE_TWO", "CREATE_PHASE_TWO_AFTER",
            "CREATE_PHASE_THREE", "CREATE_PHASE_FOUR", "CREATE_PHASE_OVER").map { "status STATUS_$it" } + "status STATUS_ACTIVE", answers.got)
        val keyId = CardCrypto.hex(CardCrypto.keyId(car.endpointCert!!.publicKey))
        // the SE's DKA lists the key as live (VIEW: flag and key id), the OEM cloud tracks it, the phone has it active
        assertEquals("01$keyId", keysInTheSe())
        assertEquals("ACTIVE", server.keys[keyId.lowercase()]?.get("status"))
        assertEquals("STATUS_ACTIVE", CarKeyEndpointManager.findEndpoint(keyId)?.status)
    }

    @Test
    fun aSecondCarsPairingKeepsTheFirstCarsKey() {
        val (carA) = pair("482913", "482913")
        val (carB, answers) = pair("482913", "482913")
        assertEquals("status STATUS_ACTIVE", answers.got.last())
        // both keys are listed and each reads back active
        val ids = listOf(carA, carB).map { CardCrypto.hex(CardCrypto.keyId(it.endpointCert!!.publicKey)).lowercase() }
        assertEquals(listOf("list $ids"), Answers().also { service.listDigitalKeyIds(it) }.got)
        ids.forEach { assertEquals(listOf("status STATUS_ACTIVE"), Answers().also { a -> service.getDigitalKey(it, a) }.got) }
    }

    @Test
    fun aWrongPairingPasswordFailsTheVerificationAndNoKeyIsMade() {
        val (car, answers) = pair("482913", "482914")
        // the phone's check of the car's evidence fails: a password error for the app, no key anywhere
        assertEquals("error 21022", answers.got.last())
        assertEquals(null, car.endpointCert)
        assertEquals("", keysInTheSe())
        assertEquals(emptySet<String>(), server.keys.keys)
    }

    /** The DKA's VIEW of its keys: a live flag and the key id for each. */
    private fun keysInTheSe(): String {
        val dka = SeStandIn.secureElement().applet(TlvTags.getPersoAppletId()) as DkaApplet
        val length = dka.process(Apdu(0x80, 0x76, 0, 0, ByteArray(0), null)).data[1]
        return CardCrypto.hex(dka.process(Apdu(0x80, 0xB0, 0, 0, Tlv.encode(0x80, byteArrayOf(length)), null)).data)
    }
}

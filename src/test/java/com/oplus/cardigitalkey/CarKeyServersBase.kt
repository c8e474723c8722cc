package com.oplus.cardigitalkey

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.database.MatrixCursor
import android.net.Uri
import android.nfc.NfcAdapter
import android.os.Binder
import android.os.IBinder
import android.os.Looper
import android.os.Parcel
import com.android.se.EmbeddedSecureElement
import com.android.se.SeStandIn
import com.heytap.usercenter.accountsdk.UserCenterService
import com.jalrovik.utils.AppUtil
import com.oplus.cardigitalkey.account.AccountManager
import com.oplus.cardigitalkey.dkf.activity.StatementHelper
import com.oplus.cardigitalkey.dkf.event.ApduEventService
import com.oplus.cardigitalkey.dkf.manager.CarKeyApiEventManager
import com.oplus.cardigitalkey.dkf.manager.CarKeyEndpointManager
import com.oplus.cardigitalkey.dkf.manager.ConfigureManager
import com.oplus.cardigitalkey.dkf.test.TestDigitalKeyApiManager
import com.oplus.cardigitalkey.rus.RusManager
import com.oplus.cardigitalkey.utils.ConfigUtil
import com.oplus.cardigitalkey.utils.TlvTags
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBinder
import org.solrafen.android.ccc.digitalkey.IDigitalKeyCallback
import org.solrafen.android.ccc.digitalkey.IDigitalKeyFramework
import standin.car.NfcField
import standin.car.NfcReaderCar
import standin.server.OemTsmServer
import standin.server.RelayMailboxServer
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.security.spec.PKCS8EncodedKeySpec
import kotlin.concurrent.thread

/** The SE stand-in, the OEM server and the relay mailbox for tests that call CarDigitalKeyService's binder. */
abstract class CarKeyServersBase {
    protected val ctx = RuntimeEnvironment.getApplication()
    /**
     * The wallet package gets this uid, and ShadowBinder reports it as the caller, so the
     * service's package and permission checks resolve to the wallet.
     */
    protected val uid = 10123
    /**
     * Prefix joined with "PRIVILEGED", "READ" or "WRITE" to form each permission the wallet is
     * granted.
     */
    protected val perm = "org.solrafen.android.digitalkey.permission.DIGITAL_KEY_"
    /**
     * Set in setUp from SeStandIn.install; pair and loadKeys read it, so calling them before setUp
     * throws UninitializedPropertyAccessException.
     */
    protected lateinit var se: EmbeddedSecureElement
    protected fun raw(id: Int) = ctx.resources.openRawResource(id).readBytes()
    /** The OEM server with the test PKI: the Device OEM CA signs instance CAs, all certificates are served, the vehicle encryption key opens what is sealed to it. */
    protected val server = OemTsmServer(
        CertificateFactory.getInstance("X.509").generateCertificate(raw(R.raw.device_oem_ca).inputStream()) as X509Certificate,
        KeyFactory.getInstance("EC").generatePrivate(PKCS8EncodedKeySpec(raw(R.raw.device_oem_ca_private_key))),
        mapOf(0 to raw(R.raw.device_oem_ca), 1 to raw(R.raw.vehicle_oem_ca), 2 to raw(R.raw.device_oem_ca_signed_by_vehicle_oem_ca),
            3 to raw(R.raw.vehicle_enc_cert_signed_by_vehicle_oem_ca), 4 to raw(R.raw.vehicle_sig_cert_signed_by_vehicle_oem_ca), 9 to raw(R.raw.device_oem_ca)),
        KeyFactory.getInstance("EC").generatePrivate(PKCS8EncodedKeySpec(javaClass.getResourceAsStream("/pki/vehicle_enc_private_key.der")!!.readBytes())))
    /**
     * Its relayUrl goes into the test config in setUp, so the app writes mailboxes here.
     */
    protected val relay = RelayMailboxServer()

    /** A binder of another process: every call and every answer crosses a Parcel. */
    protected fun remote(target: IBinder) = object : Binder() {
        // Hands the Parcels to target.transact unchanged and returns its result, so the wrapped
        // object sees only marshalled data.
        override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int) = target.transact(code, data, reply, flags)
    }

    @Before
    fun setUp() {
        // The app context is set before SeStandIn and the managers run, since later steps may read
        // it.
        AppUtil.setContext(ctx)
        SeStandIn.awaitIdle()
        // The endpoint manager is cleared here and in tearDown, so no endpoint from an earlier
        // test remains.
        CarKeyEndpointManager.reset()
        ConfigUtil.testMode = true
        ConfigUtil.offlineAuth = false // certificates from the OEM server
        // as on a phone, whose platform "BC" the app's start replaces with BouncyCastle, first in line
        java.security.Security.removeProvider("BC")
        java.security.Security.insertProviderAt(org.bouncycastle.jce.provider.BouncyCastleProvider(), 1)
        // the phone's NFC is on, in every test: CarKeyEndpointManager keeps the context of the first that starts it
        shadowOf(ctx.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        shadowOf(NfcAdapter.getDefaultAdapter(ctx)).setEnabled(true)
        // A new card each test, so keys and applets never leak between tests.
        se = SeStandIn.install()
        server.start()
        relay.start()
        // Both server addresses are chosen at start, so the config is set only after both servers
        // are started.
        TestDigitalKeyApiManager.instance.setTestConfig(
            TestDigitalKeyApiManager.TestConfig(oemServerUrl = server.url(), relayServerUrl = relay.relayUrl))
    }

    @After
    fun tearDown() {
        // Clears the calling uid that pair or a test set, along with the other static state below,
        // so the next test starts from defaults.
        ShadowBinder.reset()
        server.shutdown()
        relay.shutdown()
        TestDigitalKeyApiManager.instance.setTestConfig(null)
        ConfigUtil.testMode = false
        ConfigUtil.offlineAuth = true
        CarKeyEndpointManager.reset()
        ConfigureManager.getPublicDataList().clear() // the instance CAs made on this test's card
    }

    /** The ROM-update service's provider: the shipped whitelist, naming the wallet's real signer. */
    class RusProvider : ContentProvider() {
        override fun onCreate() = true
        /**
         * One column, "xml", one row: the shipped whitelist asset with the wallet's placeholder
         * signature swapped for WALLET_SIGNER; if the asset text differs from the pattern, replace
         * leaves it as shipped.
         */
        override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?) = MatrixCursor(arrayOf("xml")).apply {
            addRow(arrayOf(context!!.assets.open("app_dkf_torderen_app_white_list.xml").reader().readText()
                .replace("packageName=\"com.jalrovik.wallet\" signature=\"${"0".repeat(64)}\"", "packageName=\"com.jalrovik.wallet\" signature=\"$WALLET_SIGNER\"")))
        }
        override fun getType(uri: Uri): String? = null
        /**
         * Writes are not supported: insert gives null, and delete and update report zero rows.
         */
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0
    }

    companion object {
        /**
         * Hex passed to Signature; the same value is installed as the wallet's signature, so the
         * whitelist digest and the installed package match.
         */
        private const val WALLET_CERT = "3082010a0201"
        /**
         * SHA-256 of the signature bytes as 64 lowercase hex characters (32 bytes at two digits
         * each), the form the whitelist entry carries.
         */
        private val WALLET_SIGNER = MessageDigest.getInstance("SHA-256").digest(Signature(WALLET_CERT).toByteArray()).joinToString("") { "%02x".format(it) }
    }

    /**
     * The signed-in wallet, holding the PRIVILEGED, READ and WRITE permissions, asks the service for a key with [password],
     * [answers] hearing it; then the car knowing [carPassword] taps the phone's NFC until [done]. Gives the car and the binder.
     */
    protected fun pair(password: String, carPassword: String, answers: IDigitalKeyCallback, done: () -> Boolean): Pair<NfcReaderCar, IDigitalKeyFramework> {
        StatementHelper.setAgreeUserStatement(ctx, true)
        AccountManager.getInstance().initSdk()
        // The same account id is passed to createDigitalKey below.
        UserCenterService.signIn("4200001234")
        // Registers the provider under the ROM-update authority, and the next line makes
        // RusManager read the whitelist from it now rather than later.
        Robolectric.setupContentProvider(RusProvider::class.java, "com.oplus.romupdate.provider")
        RusManager.getInstance(ctx).handler.onConfigUpdated()
        shadowOf(ctx.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.jalrovik.wallet"
            longVersionCode = 1
            requestedPermissions = arrayOf("PRIVILEGED", "READ", "WRITE").map { perm + it }.toTypedArray()
            // One GRANTED flag for each of the three requested permissions, index by index.
            requestedPermissionsFlags = IntArray(3) { PackageInfo.REQUESTED_PERMISSION_GRANTED }
            signatures = arrayOf(Signature(WALLET_CERT))
            applicationInfo = ApplicationInfo().apply { packageName = "com.jalrovik.wallet"; uid = this@CarKeyServersBase.uid }
        })
        shadowOf(ctx.packageManager).setNameForUid(uid, "com.jalrovik.wallet")
        ShadowBinder.setCallingUid(uid)
        // Binds the service and wraps its binder with remote, so each call from the test is
        // marshalled.
        val service = IDigitalKeyFramework.Stub.asInterface(remote(Robolectric.buildService(CarDigitalKeyService::class.java).create().bind().get().onBind(Intent())))
        // The answers arrive later on answers; pair returns only after done() holds or the
        // deadline passes.
        service.createDigitalKey(password, "My car", "BMW1", "4200001234", answers)

        val hce = Robolectric.buildService(ApduEventService::class.java).create().get()
        // The car's command APDUs go to the app's HCE service, and field deactivation goes to
        // onDeactivated.
        val field = NfcField(ctx, se, listOf(TlvTags.dkfAid()), { hce.processCommandApdu(it, null) }, { hce.onDeactivated(it) })
        val car = NfcReaderCar(carPassword, CertificateFactory.getInstance("X.509").generateCertificate(raw(R.raw.vehicle_oem_ca).inputStream()) as X509Certificate,
            KeyFactory.getInstance("EC").generatePrivate(PKCS8EncodedKeySpec(javaClass.getResourceAsStream("/pki/vehicle_oem_ca_private_key.der")!!.readBytes())))
        // The car pairs on its own thread, giving car.pair a 60 000 timeout argument; a failure is
        // only printed, so the outcome is judged by done() and the test's assertions.
        val tap = thread(isDaemon = true) { runCatching { car.pair(field, 60_000) }.onFailure { it.printStackTrace() } }
        val deadline = System.currentTimeMillis() + 120_000
        // The main looper is pumped every 20 ms for up to 120 s, because the service's answers are
        // posted to it; pair returns even if done() never becomes true.
        while (System.currentTimeMillis() < deadline && !done()) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        // Waits at most 5 s for the car's thread; being a daemon, the thread cannot keep the JVM
        // alive.
        tap.join(5_000)
        return car to service
    }

    /** Keys for the vehicles on the card, loaded by the app; gives their ids. */
    protected fun loadKeys(vararg vins: String): List<String> {
        val ids = SeStandIn.storeKeys(se, *vins)
        // Starting the event manager makes the app read the keys from the card and build their
        // endpoints.
        CarKeyApiEventManager.init(ctx)
        val deadline = System.currentTimeMillis() + 30_000
        // Pumps until every id has an endpoint or 30 s pass; with two VINs it waits for both, and
        // on timeout it still returns the ids.
        while (ids.any { CarKeyEndpointManager.findEndpoint(it) == null } && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20)
        }
        SeStandIn.awaitIdle()
        return ids
    }
}

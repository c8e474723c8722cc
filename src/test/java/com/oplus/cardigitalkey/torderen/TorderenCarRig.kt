package com.oplus.cardigitalkey.torderen

import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Bundle
import android.os.Looper
import app.carkey.provider.Scp03Defaults
import com.android.se.SeStandIn
import com.heytap.accessory.plugin.discovery.DiscoveryRequestService
import com.jalrovik.utils.AppUtil
import com.oplus.cardigitalkey.TorderenDigitalKeyService
import com.oplus.cardigitalkey.account.AccountManager
import com.oplus.cardigitalkey.dkf.activity.StatementHelper
import com.oplus.cardigitalkey.dkf.key.DigitalKeyManager
import com.oplus.cardigitalkey.dkf.key.DigitalKeyUtil
import com.oplus.cardigitalkey.dkf.storage2.TorderenDkDatabean
import com.oplus.cardigitalkey.torderen.data.KeyInfo
import com.oplus.cardigitalkey.utils.ByteUtils
import com.oplus.cardigitalkey.utils.ConfigUtil
import oma.CreateDkTask
import oma.EnableDkTask
import oma.StoreDkOmaTask
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBinder
import org.robolectric.shadows.ShadowSystemProperties
import org.torderen.android.digitalkey.IDigitalKeyCallback
import org.torderen.android.digitalkey.IDigitalKeyFrameworkClient
import standin.car.TorderenCar
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** The SE, a calling app with the BLE permission, and a TORDEREN car bonded with the phone and in range of the discovery service. */
class TorderenCarRig(mac: String) {
    /**
     * All shadows, packages and permissions below belong to this application.
     */
    val app: Application = RuntimeEnvironment.getApplication()
    val car: TorderenCar

    init {
        // AppUtil gets the context first because the steps after it run app code.
        AppUtil.setContext(app)
        // Runs before the statement is agreed and the account SDK starts, the same order the
        // service test's setup keeps.
        SeStandIn.awaitIdle()
        ConfigUtil.testMode = true // the SE stand-in's built-in SCP03 keys
        SeStandIn.install()
        StatementHelper.setAgreeUserStatement(app, true)
        AccountManager.getInstance().initSdk()
        // Runtime Bluetooth permissions for the app itself; the caller's own permission is set on
        // its package below.
        shadowOf(app).grantPermissions("android.permission.BLUETOOTH_CONNECT", "android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_PRIVILEGED")
        // Uid 10123 ties together the package's applicationInfo, the uid-to-name lookup and the
        // Binder calling uid. All three must agree for a binder call to resolve to this package.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.example.caller"
            applicationInfo = ApplicationInfo().apply { packageName = "com.example.caller"; uid = 10123 }
            requestedPermissions = arrayOf("com.oppo.permission.safe.BLUETOOTH")
            // Marks the requested permission as granted; a 0 here gives a caller without the
            // permission.
            requestedPermissionsFlags = intArrayOf(PackageInfo.REQUESTED_PERMISSION_GRANTED)
        })
        shadowOf(app.packageManager).setNameForUid(10123, "com.example.caller")
        // Every binder call made from the test thread now appears to come from uid 10123.
        ShadowBinder.setCallingUid(10123)

        car = TorderenCar(mac)
        val adapter = BluetoothAdapter.getDefaultAdapter()
        shadowOf(adapter).setEnabled(true)
        // The car's device is the only bonded device.
        shadowOf(adapter).setBondedDevices(setOf(car.device))
        // Runs for each GATT connection to the car. It adds the car's service, allows
        // notifications on each characteristic and wraps the GATT callback with the car's link.
        // The callback is replaced before notifyConnection, so the connection event already passes
        // through the car.
        shadowOf(car.device).setGattConnectionInterceptor { gatt ->
            val g = shadowOf(gatt)
            val service = car.service()
            g.addDiscoverableService(service)
            service.characteristics.forEach { g.allowCharacteristicNotification(it) }
            g.gattCallback = car.link(gatt, g.gattCallback)
            g.notifyConnection(car.device.address)
        }
        // The advertiser hands the discovery service the car's advertisement whenever it looks for
        // devices in range.
        accessoryHost(app).inRange += DiscoveryRequestService.Advertiser { car.advertisement() }
    }

    companion object {
        /** The phone's part: the accessory app (its discovery service, IRK scan in its meta-data) and the Bluetooth stack's IRK properties. */
        fun accessoryHost(app: Application): DiscoveryRequestService {
            // The ptc_support_irk meta-data is the IRK scan setting the KDoc refers to.
            shadowOf(app.packageManager).installPackage(PackageInfo().apply {
                packageName = "com.heytap.accessory"
                applicationInfo = ApplicationInfo().apply { packageName = "com.heytap.accessory"; metaData = Bundle().apply { putInt("ptc_support_irk", 1) } }
            })
            ShadowSystemProperties.override("persist.sys.bluetooth.le_conn_evt_report_peer_rpa", "true")
            ShadowSystemProperties.override("persist.sys.bluetooth_irk_scan_to_id_addr", "true")
            // A live discovery service instance; the string is the plugin provider name it is
            // built with.
            val discovery = DiscoveryRequestService(app, "com.oplus.cardigitalkey.OplusPluginProvider")
            // A bindService for the discovery action and package now lands on this instance and
            // not on a real component.
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                Intent("com.heytap.accessory.plugin.discovery.action.RQSERVICE").setPackage("com.heytap.accessory"),
                ComponentName("com.heytap.accessory", "com.heytap.accessory.discovery.DiscoveryService"), discovery
            )
            // Returned so callers can add advertisers to its inRange list.
            return discovery
        }
    }

    /** The owner's key of the car found by its MAC address: created in the SE and kept in the key DB, as the pairing leaves it. */
    fun ownerKey(mac: String): Pair<ByteArray, java.security.PublicKey> {
        // The key id comes from the same OEM id bytes used as vehicleOemId in KeyInfo and as
        // "0A0B" in the DB record.
        val keyId = DigitalKeyUtil.generateOwnerKeyId(byteArrayOf(0x0A, 0x0B))
        val info = KeyInfo(digitalKeyId = keyId, sessionId = ByteArray(16) { 7 }, keyType = KeyInfo.KEY_TYPE_OWNER,
            certName = "DK-OWNER".toByteArray(), keyName = "car".toByteArray(), vehicleId = ByteArray(8) { 1 },
            vehicleOemId = byteArrayOf(0x0A, 0x0B), keyAccess = ByteArray(4) { 3 }, vehiclePk = ByteArray(65) { 4 },
            notBefore = "20260101000000Z".toByteArray(), notAfter = "20300101000000Z".toByteArray(), ownerCert = ByteArray(400) { 5 })
        // createDk returns the encoded CSR; `!!` fails the test if creation returned null. The CSR
        // is parsed only for the key's public key.
        val csr = JcaPKCS10CertificationRequest(CreateDkTask(app, info, Scp03Defaults.createSender()).createDk()!!)
        // `&&` skips enabling when storing fails, and the assertion fails in either case.
        assertTrue(StoreDkOmaTask(app, info, Scp03Defaults.createSender()).storeDk() && EnableDkTask(app, keyId, true).enableDk())
        DigitalKeyManager.getInstance(app).saveDigitalKeyData(listOf(TorderenDkDatabean().apply {
            this.keyId = ByteUtils.toHex(keyId); friendlyName = "car"; vehicleOemId = "0A0B"; status = 3; keyType = 1
            startDate = "2026-01-01 00:00:00"; endDate = "2030-01-01 00:00:00"
            // The car's MAC is packed into the OEM data without colons; for example
            // "11:22:33:44:55:66" becomes the 6 bytes 112233445566.
            oemData = ByteUtils.toHex(DigitalKeyUtil.buildOemData(1, "4200001234", ByteArray(16), true, ByteUtils.hexToBytes(mac.replace(":", "")), false))
        }))
        // The public key lets a test verify signatures made by the key in the SE.
        return keyId to csr.publicKey
    }

    /** Calls the service's binder `request` as the calling app and waits for the reply Bundle. */
    fun request(method: String, params: Bundle): Bundle {
        // A fresh service is built and created for each request.
        val service = Robolectric.buildService(TorderenDigitalKeyService::class.java).create().get()
        val client = IDigitalKeyFrameworkClient.Stub.asInterface(service.onBind(Intent("org.torderen.android.digitalkey.action.BIND_TORDEREN_SERVICE")))
        val done = CountDownLatch(1)
        var reply: Bundle? = null
        // The callback sets `reply` before counting down, so once await returns the latch makes
        // the reply visible to the test thread.
        client.request(method, params, object : IDigitalKeyCallback.Stub() {
            override fun onResult(result: Bundle) {
                reply = result
                done.countDown()
            }
        })
        val end = System.currentTimeMillis() + 30_000
        // Waits in 10 ms steps and idles the main looper between them, because the service may
        // post work there. It gives up after 30 s.
        while (!done.await(10, TimeUnit.MILLISECONDS) && System.currentTimeMillis() < end) shadowOf(Looper.getMainLooper()).idle()
        // A missing reply fails with the method's name instead of a null.
        return reply ?: throw AssertionError("no reply to $method")
    }

    /** Lets the main looper run until [done] holds (at most 5 s). */
    fun awaitUntil(done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + 5_000
        // Idles the looper and sleeps 10 ms per round, for at most 5 s.
        while (!done() && System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }
        // Checks once more, so a condition that turns true in the last round still counts.
        return done()
    }
}

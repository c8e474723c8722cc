package com.oplus.cardigitalkey.torderen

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
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBinder
import org.torderen.android.digitalkey.IDigitalKeyCallback
import org.torderen.android.digitalkey.IDigitalKeyFrameworkClient
import org.torderen.android.digitalkey.IKeyStatusChangeListener
import org.torderen.android.digitalkey.IVehicleStatusListener
import standin.car.TorderenCar
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** The app, the caller and the car over Robolectric's Bluetooth, for the car jobs' tests. */
abstract class TorderenCarRig {
    protected val app get() = RuntimeEnvironment.getApplication()

    protected fun request(method: String, params: Bundle): Bundle {
        val service = Robolectric.buildService(TorderenDigitalKeyService::class.java).create().get()
        val client = IDigitalKeyFrameworkClient.Stub.asInterface(service.onBind(Intent("org.torderen.android.digitalkey.action.BIND_TORDEREN_SERVICE")))
        val done = CountDownLatch(1)
        var reply: Bundle? = null
        client.request(method, params, object : IDigitalKeyCallback.Stub() {
            override fun onResult(result: Bundle) { reply = result; done.countDown() }
        })
        val end = System.currentTimeMillis() + 30_000
        while (!done.await(10, TimeUnit.MILLISECONDS) && System.currentTimeMillis() < end) shadowOf(Looper.getMainLooper()).idle()
        return reply ?: throw AssertionError("no reply to $method")
    }

    /** Waits (idling the main looper) until the check holds, for what reaches the car or a listener after the reply. */
    protected fun eventually(check: () -> Boolean) {
        val end = System.currentTimeMillis() + 5_000
        while (!check() && System.currentTimeMillis() < end) { Thread.sleep(10); shadowOf(Looper.getMainLooper()).idle() }
    }

    protected fun ok(method: String, params: Bundle) = request(method, params).also { assertEquals(it.toString(), 0, it.getInt("code")) }

    /** The app, the SE, a caller holding the BLE permission, and the car in range (as TorderenRkeTest joins them). */
    protected fun carInRange(mac: String, passcode: ByteArray = ByteArray(16)): TorderenCar {
        AppUtil.setContext(app)
        SeStandIn.awaitIdle()
        ConfigUtil.flagC = true
        SeStandIn.install()
        StatementHelper.setAgreeUserStatement(app, true)
        AccountManager.getInstance().initSdk()
        shadowOf(app).grantPermissions("android.permission.BLUETOOTH_CONNECT", "android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_PRIVILEGED")
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.example.caller"
            applicationInfo = ApplicationInfo().apply { packageName = "com.example.caller"; uid = 10123 }
            requestedPermissions = arrayOf("com.oppo.permission.safe.BLUETOOTH")
            requestedPermissionsFlags = intArrayOf(PackageInfo.REQUESTED_PERMISSION_GRANTED)
        })
        shadowOf(app.packageManager).setNameForUid(10123, "com.example.caller")
        ShadowBinder.setCallingUid(10123)
        val car = TorderenCar(mac, passcode)
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        shadowOf(car.device).setGattConnectionInterceptor { gatt ->
            val g = shadowOf(gatt)
            val service = car.service()
            g.addDiscoverableService(service)
            service.characteristics.forEach { g.allowCharacteristicNotification(it) }
            g.gattCallback = car.link(gatt, g.gattCallback)
            g.notifyConnection(car.device.address)
        }
        val discovery = DiscoveryRequestService(app, "com.oplus.cardigitalkey.OplusPluginProvider")
        discovery.inRange += DiscoveryRequestService.Advertiser { car.advertisement() }
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            Intent("com.heytap.accessory.plugin.discovery.action.RQSERVICE").setPackage("com.heytap.accessory"),
            ComponentName("com.heytap.accessory", "com.heytap.accessory.discovery.DiscoveryService"), discovery
        )
        return car
    }

    /** The owner's key of the car (static passcode [passcode]), in the SE and the key DB; the car knows it. */
    protected fun ownerKey(car: TorderenCar, passcode: ByteArray = ByteArray(16)): ByteArray {
        val keyId = DigitalKeyUtil.generateOwnerKeyId(byteArrayOf(0x0A, 0x0B))
        val info = KeyInfo(digitalKeyId = keyId, sessionId = ByteArray(16) { 7 }, keyType = KeyInfo.KEY_TYPE_OWNER,
            certName = "DK-OWNER".toByteArray(), keyName = "car".toByteArray(), vehicleId = ByteArray(8) { 1 },
            vehicleOemId = byteArrayOf(0x0A, 0x0B), keyAccess = ByteArray(4) { 3 }, vehiclePk = ByteArray(65) { 4 },
            notBefore = "20260101000000Z".toByteArray(), notAfter = "20300101000000Z".toByteArray(), ownerCert = ByteArray(400) { 5 })
        val csr = JcaPKCS10CertificationRequest(CreateDkTask(app, info, Scp03Defaults.createSender()).createDk()!!)
        assertTrue(StoreDkOmaTask(app, info, Scp03Defaults.createSender()).storeDk() && EnableDkTask(app, keyId, true).enableDk())
        DigitalKeyManager.getInstance(app).saveDigitalKeyData(listOf(TorderenDkDatabean().apply {
            this.keyId = ByteUtils.toHex(keyId); friendlyName = "car"; vehicleOemId = "0A0B"; status = 3; keyType = 1
            startDate = "2026-01-01 00:00:00"; endDate = "2030-01-01 00:00:00"
            oemData = ByteUtils.toHex(DigitalKeyUtil.buildOemData(1, "4200001234", passcode, true, ByteUtils.hexToBytes(car.device.address.replace(":", "")), false))
        }))
        car.addKey(keyId, csr.publicKey)
        return keyId
    }

    protected fun Bundle.put(vararg more: Pair<String, Any>) = apply {
        more.forEach { (k, v) -> when (v) { is Int -> putInt(k, v); is Boolean -> putBoolean(k, v); is ByteArray -> putByteArray(k, v); else -> putBinder(k, v as android.os.IBinder) } }
    }
}

@RunWith(RobolectricTestRunner::class)
class TorderenCarJobsTest : TorderenCarRig() {

    @Test
    fun carJobsAndTheirListeners() {
        val car = carInRange("A4:C1:38:00:12:35")
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(setOf(car.device))
        val keyId = ownerKey(car)
        fun key(vararg more: Pair<String, Any>) = Bundle().put("keyId" to keyId, *more)
        val confirmations = mutableListOf<String>()
        val vehicleListener = object : IVehicleStatusListener.Stub() {
            override fun onBleAuthStatusChange(keyId: ByteArray, status: Int) {}
            override fun onConsecutiveRkeConfirmation(keyId: ByteArray, value: Int, keyNo: Int, spaceType: Int, nonce: ByteArray?) { confirmations += "$value/$keyNo/$spaceType" }
            override fun onExecutionStatus(keyId: ByteArray, functionId: Int, status: Int, action: Int) {}
            override fun onFunctionStatus(keyId: ByteArray, functionId: Int, status: Int) {}
            override fun onConnectionStateChange(keyId: ByteArray, isConnected: Boolean) {}
            override fun onCustomEvent(keyId: ByteArray, content: ByteArray) {}
        }
        ok("DigitalKeyFramework.registerVehicleStatusListener", key("vehicleStatusListener" to vehicleListener))
        val consecutive = key("functionId" to 0x0201, "actionId" to 2, "data" to byteArrayOf(1))
        ok("DigitalKeyFramework.consecutiveRkeAction", consecutive)
        assertEquals(2, car.functions[0x0201])
        eventually { confirmations.isNotEmpty() }
        assertEquals(listOf("${0x0201}/2/0"), confirmations)
        // The car's proprietary data is its own state.
        assertArrayEquals(byteArrayOf(2, 1, 2), ok("DigitalKeyFramework.requestVehicleProprietaryData", key("data" to byteArrayOf(3))).getByteArray("data"))
        ok("DigitalKeyFramework.setKeyPassiveEntryStatus", key("passiveEntryStatus" to false))
        eventually { car.passiveEntryOff != null }
        assertEquals(true, car.passiveEntryOff)
        assertEquals(1, ok("DigitalKeyFramework.getKeyPassiveEntryStatus", key()).getInt("data")) // the key's counter (0) + 1
        assertEquals(true, ok("DigitalKeyFramework.queryVehicleConnectionStatus", key()).getBoolean("data"))
        assertEquals(0, ok("DigitalKeyFramework.getKeyBleAuthStatus", key()).getInt("data")) // the car ran no SE authentication
        ok("DigitalKeyFramework.unregisterVehicleStatusListener", key())
        ok("DigitalKeyFramework.consecutiveRkeAction", consecutive)
        Thread.sleep(300); shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, confirmations.size)

        val changes = mutableListOf<Bundle>()
        val keyListener = object : IKeyStatusChangeListener.Stub() { override fun onNotify(data: Bundle) { changes += data } }
        ok("DigitalKeyFramework.registerKeyChangeEventListener", key("keyStatusChangeListener" to keyListener))
        ok("DigitalKeyFramework.setKeyUAEnabled", key("type" to 1, "bypassDuration" to 1))
        assertEquals(1, changes.size)
        ok("DigitalKeyFramework.unregisterKeyChangeEventListener", key())
        ok("DigitalKeyFramework.setKeyUAEnabled", key("type" to 1, "bypassDuration" to 0))
        assertEquals(1, changes.size)
    }
}

package com.oplus.cardigitalkey.torderen

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Bundle
import com.android.se.SeStandIn
import com.jalrovik.utils.AppUtil
import com.oplus.cardigitalkey.account.AccountManager
import com.oplus.cardigitalkey.TorderenDigitalKeyService
import com.oplus.cardigitalkey.dkf.activity.StatementHelper
import com.oplus.cardigitalkey.dkf.key.DigitalKeyManager
import com.oplus.cardigitalkey.dkf.storage2.TorderenDkDatabean
import com.oplus.cardigitalkey.dkf.test.TestDigitalKeyApiManager
import com.oplus.cardigitalkey.rus.RusManager
import com.oplus.cardigitalkey.utils.ByteUtils
import launch.AppStart
import org.junit.Assert.assertEquals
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
import standin.server.WalletCloudServer
import org.torderen.android.digitalkey.IDigitalKeyCallback
import org.torderen.android.digitalkey.IDigitalKeyFrameworkClient
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class TorderenDigitalKeyServiceTest {

    @Before
    fun appStart() {
        AppUtil.setContext(RuntimeEnvironment.getApplication())
        // the app start's key loading asks for the account token: done before the statement is agreed
        SeStandIn.awaitIdle()
    }

    /**
     * The user agrees in StatementActivity, which also starts the account SDK on the main thread.
     * Otherwise app-start network work starts it on the account thread, which then waits up to 30 s
     * for a main-thread post that Robolectric drops when the test ends, and the next test's token
     * fetch queues behind it.
     */
    private fun agreeStatement() {
        StatementHelper.setAgreeUserStatement(RuntimeEnvironment.getApplication(), true)
        AccountManager.getInstance().initSdk()
    }

    /** The app that calls the service: its uid, package and whether it holds the BLE permission. */
    private fun callerApp(packageName: String, granted: Boolean) {
        val uid = 10123
        val pm = shadowOf(RuntimeEnvironment.getApplication().packageManager)
        pm.installPackage(PackageInfo().apply {
            this.packageName = packageName
            applicationInfo = ApplicationInfo().apply { this.packageName = packageName; this.uid = uid }
            requestedPermissions = arrayOf("com.oppo.permission.safe.BLUETOOTH")
            requestedPermissionsFlags = intArrayOf(if (granted) PackageInfo.REQUESTED_PERMISSION_GRANTED else 0)
        })
        pm.setNameForUid(uid, packageName)
        ShadowBinder.setCallingUid(uid)
    }

    /** The ROM-update service's provider, holding one delivered config. */
    class RusProvider : ContentProvider() {
        override fun onCreate() = true
        override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?): Cursor =
            MatrixCursor(arrayOf("xml")).apply { addRow(arrayOf(delivered)) }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0
        companion object { var delivered = "" }
    }

    private fun deliverWhitelist(xml: String) {
        RusProvider.delivered = xml
        Robolectric.setupContentProvider(RusProvider::class.java, "com.oplus.romupdate.provider")
        RusManager.getInstance(RuntimeEnvironment.getApplication()).handler.onConfigUpdated()
    }

    private fun request(method: String, params: Bundle = Bundle()): Bundle {
        val service = Robolectric.buildService(TorderenDigitalKeyService::class.java).create().get()
        val client = IDigitalKeyFrameworkClient.Stub.asInterface(
            service.onBind(Intent("org.torderen.android.digitalkey.action.BIND_TORDEREN_SERVICE"))
        )
        val done = CountDownLatch(1)
        var reply: Bundle? = null
        client.request(method, params, object : IDigitalKeyCallback.Stub() {
            override fun onResult(result: Bundle) {
                reply = result
                done.countDown()
            }
        })
        // The main looper runs while waiting: the account SDK starts on it.
        val end = System.currentTimeMillis() + 20_000
        while (!done.await(10, TimeUnit.MILLISECONDS) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertTrue("no reply to $method", done.count == 0L)
        return reply!!
    }

    @Test
    fun serviceStatus() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        callerApp("com.example.caller", granted = true)
        // The user has not agreed to the statement yet.
        assertEquals(20022, request("DigitalKeyFramework.getServiceStatus").getInt("code"))
        agreeStatement()
        val reply = request("DigitalKeyFramework.getServiceStatus")
        assertEquals(reply.toString(), 0, reply.getInt("code"))
    }

    @Test
    fun serviceStatusFromTheStartForACallerThatNeedsIrkScan() {
        AppStart().start() // the phone's accessory app and Bluetooth stack, as the README's start puts them
        agreeStatement()
        callerApp("com.example.carkeytest", granted = true) // the shipped whitelist asks IRK scan for it
        val reply = request("DigitalKeyFramework.getServiceStatus")
        assertEquals(reply.toString(), 0, reply.getInt("code"))
    }

    @Test
    fun callerWithoutPermissionIsRefused() {
        callerApp("com.example.caller", granted = false)
        assertEquals(20021, request("DigitalKeyFramework.getServiceStatus").getInt("code"))
        // An unknown method is answered as not implemented, before any permission check.
        assertEquals(20011, request("DigitalKeyFramework.noSuchMethod").getInt("code"))
    }

    @Test
    fun keyInfoShowsOnlyTheCallersCarMaker() {
        val app = RuntimeEnvironment.getApplication()
        fun key(id: String, oemId: String) = TorderenDkDatabean().apply {
            keyId = id; friendlyName = "car $id"; vehicleOemId = oemId
            startDate = "2026-01-01 00:00:00"; endDate = "2027-01-01 00:00:00"; status = 3
        }
        // The RUS service delivers a whitelist naming the caller for the car maker 0A0B.
        deliverWhitelist("""<app_dkf_torderen_app_white_list>
            <DKF_TORDEREN_1 OEMID="0A0B" packageName="com.example.carkeytest" signature="00" versionCode="1" authType="0"/>
            </app_dkf_torderen_app_white_list>""")
        DigitalKeyManager.getInstance(app).saveDigitalKeyData(listOf(key("0A01", "0A0B"), key("0B02", "0001")))
        callerApp("com.example.carkeytest", granted = true)
        fun keys(keyId: String?) = request("DigitalKeyFramework.getDigitalKeyInfo", Bundle().apply {
            if (keyId != null) putByteArray("keyId", ByteUtils.hexToBytes(keyId))
        }).also { assertEquals(it.toString(), 0, it.getInt("code")) }
            .getParcelableArrayList<DigitalKeyData>("data")!!.size
        assertEquals(1, keys(null))
        assertEquals(1, keys("0a01"))
        assertEquals(0, keys("0B02"))
    }

    @Test
    fun manageKeySuspendsAKeyHeldOnlyInTheCloud() {
        val app = RuntimeEnvironment.getApplication()
        val wallet = WalletCloudServer().apply { start() }
        try {
            agreeStatement()
            // The user granted this app Bluetooth, so no permission screen is asked for.
            shadowOf(app).grantPermissions(
                "android.permission.BLUETOOTH_CONNECT", "android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_PRIVILEGED"
            )
            TestDigitalKeyApiManager.instance.setTestConfig(TestDigitalKeyApiManager.TestConfig(walletUrl = wallet.url("wallet")))
            wallet.keys["0A01"] = WalletCloudServer.Key(mapOf("keyId" to "0A01"))
            callerApp("com.example.caller", granted = true)
            fun manage(keyId: String, action: String) = request("DigitalKeyFramework.manageKey", Bundle().apply {
                putByteArray("keyId", ByteUtils.hexToBytes(keyId))
                putString("action", action)
                putString("requestFrom", "DEVICE_REMOTE")
            }).getInt("code")
            assertEquals(0, manage("0A01", "SUSPEND"))
            assertEquals("SUSPENDED", wallet.keys["0A01"]!!.status)
            // A key the cloud does not know cannot be suspended.
            assertEquals(-1, manage("0C03", "SUSPEND"))
        } finally {
            wallet.shutdown()
            TestDigitalKeyApiManager.instance.setTestConfig(null)
        }
    }
}

/*
 * Calls CarDigitalKeyService the way another app would. bindAs installs a package that holds the
 * chosen permissions, makes its uid the binder caller, and wraps the service binder in remote so
 * that every call is marshalled through Parcels. ask passes an Answers callback, also wrapped in
 * remote, and returns the first reply as a string such as "bool true". Tests either put an
 * endpoint straight into CarKeyEndpointManager.endpoints or load a key through SeStandIn and a
 * local OemTsmServer in test mode. tearDown clears the endpoints and turns test mode back off, so
 * no state carries over to the next test.
 */
package com.oplus.cardigitalkey

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Binder
import android.os.IBinder
import android.os.Looper
import android.os.Parcel
import com.android.se.SeStandIn
import com.jalrovik.utils.AppUtil
import com.oplus.cardigitalkey.dkf.manager.CarKeyApiEventManager
import com.oplus.cardigitalkey.dkf.manager.CarKeyEndpointManager
import com.oplus.cardigitalkey.dkf.test.TestDigitalKeyApiManager
import com.oplus.cardigitalkey.utils.ConfigUtil
import com.oplus.cardigitalkey.dkf.storage.CarKeyEndpoint
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBinder
import org.solrafen.android.ccc.digitalkey.DigitalKeyData
import org.solrafen.android.ccc.digitalkey.DigitalKeyEventCallback
import org.solrafen.android.ccc.digitalkey.DigitalKeySharingSession
import org.solrafen.android.ccc.digitalkey.DigitalKeySignatureResult
import org.solrafen.android.ccc.digitalkey.IDigitalKeyCallback
import org.solrafen.android.ccc.digitalkey.IDigitalKeyEventCallback
import org.solrafen.android.ccc.digitalkey.IDigitalKeyFramework
import standin.server.OemTsmServer
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** CarDigitalKeyService called through its binder as a client app (the wallet) would. */
@RunWith(RobolectricTestRunner::class)
class CarDigitalKeyServiceTest {
    private val ctx = RuntimeEnvironment.getApplication()
    /**
     * All bound apps share this uid, and setNameForUid maps it to the package installed last.
     */
    private val uid = 10123
    /**
     * The tests show the rules: read alone is enough to list and get keys, while terminating a key
     * and listing sharing sessions need privileged, and write does not stand in for it.
     */
    private val read = "org.solrafen.android.digitalkey.permission.DIGITAL_KEY_READ"
    private val write = "org.solrafen.android.digitalkey.permission.DIGITAL_KEY_WRITE"
    private val privileged = "org.solrafen.android.digitalkey.permission.DIGITAL_KEY_PRIVILEGED"
    private val server = OemTsmServer()

    /** A binder of another process: every call and every answer crosses a Parcel. */
    private fun remote(target: IBinder) = object : Binder() {
        // Forwarding through transact instead of returning target means that arguments and replies
        // are written to Parcels and read back, as they are across processes.
        override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int) =
            target.transact(code, data, reply, flags)
    }

    /** Installs the calling app with the permissions it was granted, binds the service, and calls as that app. */
    private fun bindAs(pkg: String, vararg granted: String): IDigitalKeyFramework {
        val pm = shadowOf(ctx.packageManager)
        pm.installPackage(PackageInfo().apply {
            packageName = pkg
            requestedPermissions = arrayOf(*granted)
            requestedPermissionsFlags = IntArray(granted.size) { PackageInfo.REQUESTED_PERMISSION_GRANTED }
            applicationInfo = ApplicationInfo().apply { packageName = pkg; this.uid = this@CarDigitalKeyServiceTest.uid }
        })
        // These two calls make the service resolve its caller to pkg, so its permission checks see
        // exactly the permissions granted above.
        pm.setNameForUid(uid, pkg)
        ShadowBinder.setCallingUid(uid)
        val service = Robolectric.buildService(CarDigitalKeyService::class.java).create().bind().get()
        // remote attaches no local interface, so asInterface returns a proxy rather than the
        // service's stub.
        return IDigitalKeyFramework.Stub.asInterface(remote(service.onBind(Intent())))
    }

    private class Answers : IDigitalKeyCallback.Stub() {
        val got = LinkedBlockingQueue<String>()
        /**
         * Waits up to 500 polls of 20 ms, about 10 s, and idles the main looper between polls so
         * that work posted there can answer. Returns only the first reply, or "timeout".
         */
        fun next(): String {
            repeat(500) {
                got.poll(20, TimeUnit.MILLISECONDS)?.let { return it }
                shadowOf(Looper.getMainLooper()).idle()
            }
            return "timeout"
        }
        override fun onBooleanResult(value: Boolean) { got += "bool $value" }
        override fun onStringListResult(list: MutableList<String>?) { got += "list $list" }
        override fun onDigitalKeyDataResult(data: DigitalKeyData?) { got += "data ${data?.vehicleId} ${data?.status}" }
        override fun onRemoteError(errorCode: Int) { got += "error $errorCode" }
        override fun onVoidResult() { got += "void" }
        override fun onIntegerResult(value: Int) { got += "int $value" }
        /**
         * These result types are ignored, so a call answering with one of them makes next time
         * out.
         */
        override fun onByteListResult(bytes: ByteArray?) {}
        override fun onDigitalKeySharingSessionResult(s: DigitalKeySharingSession?) {}
        override fun onDigitalKeySignatureResult(r: DigitalKeySignatureResult?) {}
        override fun onIntListResult(values: IntArray?) {}
    }

    private fun IDigitalKeyFramework.ask(call: IDigitalKeyFramework.(IDigitalKeyCallback) -> Unit): String {
        val answers = Answers()
        call(IDigitalKeyCallback.Stub.asInterface(remote(answers)))
        return answers.next()
    }

    @After
    fun tearDown() {
        // Resetting the calling uid and clearing endpoints runs for every test; the server and
        // test-mode cleanup runs only after storeKeyOnSe has switched test mode on.
        ShadowBinder.reset()
        CarKeyEndpointManager.endpoints.clear()
        if (ConfigUtil.testMode) {
            server.shutdown()
            TestDigitalKeyApiManager.instance.setTestConfig(null)
            ConfigUtil.testMode = false
            CarKeyEndpointManager.reset()
        }
    }

    @Test
    fun deviceCheckAnswersAndAnAppWithoutThePermissionIsRefused() {
        shadowOf(ctx.packageManager).setSystemFeature("android.hardware.nfc.hce", true)
        assertEquals("bool true", bindAs("com.jalrovik.wallet", read).ask { isSupportedByDevice(it) })
        val refused = bindAs("com.jalrovik.wallet")
        // The service's SecurityException is written to the reply Parcel and thrown again at the
        // calling proxy.
        assertThrows(SecurityException::class.java) { refused.ask { isSupportedByDevice(it) } }
    }

    private fun storeKey() {
        CarKeyEndpointManager.endpoints["0102"] = CarKeyEndpoint("owner").apply {
            keyId = byteArrayOf(0x0A, 0x0B)
            endpointConfiguration.vehicleIdentifier = byteArrayOf(1, 2)
            status = "STATUS_ACTIVE"
        }
    }

    @Test
    fun storedKeysAreListedAndReadThroughTheBinder() {
        storeKey()
        val service = bindAs("com.jalrovik.wallet", read)
        // The list shows the key id in lowercase hex, yet the lookup below finds it in uppercase.
        assertEquals("list [0a0b]", service.ask { listDigitalKeyIds(it) })
        assertEquals("data 0102 STATUS_ACTIVE", service.ask { getDigitalKey("0A0B", it) })
        // An id with no stored key answers onRemoteError with 30003 instead of null data.
        assertEquals("error 30003", service.ask { getDigitalKey("FFFF", it) })
    }

    @Test
    fun anAppRegisteredForKeyEventsHearsTheNewUaPolicy() {
        storeKey()
        val service = bindAs("com.jalrovik.wallet", read, "org.solrafen.android.digitalkey.permission.DIGITAL_KEY_WRITE")
        val events = LinkedBlockingQueue<String>()
        val listener = object : DigitalKeyEventCallback() {
            override fun onUserAuthenticationPolicyChanged(newPolicy: String) { events += newPolicy }
            override fun onVehicleNotificationReceived(notification: ByteArray?) {}
            override fun onStatusChanged(status: String?) {}
            override fun onProprietaryDataChanged() {}
        }
        service.registerDigitalKeyEventCallback("0A0B", IDigitalKeyEventCallback.Stub.asInterface(remote(listener)))
        assertEquals("void", service.ask { setUserAuthenticationPolicy("0A0B", "BIOMETRIC", it) })
        // The event may come from another thread, so the test waits up to 5 s for it.
        assertEquals("BIOMETRIC", events.poll(5, TimeUnit.SECONDS))
    }

    /** Stores one key for vehicle 0102 in the SE stand-in's DKA and loads it; gives its id. */
    private fun storeKeyOnSe(): String {
        AppUtil.setContext(ctx)
        SeStandIn.awaitIdle()
        CarKeyEndpointManager.reset()
        ConfigUtil.testMode = true
        val se = SeStandIn.install()
        server.start()
        TestDigitalKeyApiManager.instance.setTestConfig(TestDigitalKeyApiManager.TestConfig(oemServerUrl = server.url()))
        // single fails the test unless exactly one key id comes back.
        val id = SeStandIn.storeKeys(se, "0102").single()
        CarKeyApiEventManager.init(ctx)
        // Up to 1500 rounds of idling plus a 20 ms sleep, about 30 s, until the endpoint appears;
        // once it is found, the remaining rounds do nothing.
        repeat(1500) { if (CarKeyEndpointManager.findEndpoint(id) == null) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) } }
        SeStandIn.awaitIdle()
        return id
    }

    @Test
    fun aPrivilegedAppTerminatesAKeyAndItIsNoLongerListed() {
        val id = storeKeyOnSe()
        server.keys[id] = mutableMapOf("status" to "ACTIVE")
        // read plus write still gets a SecurityException for termination.
        assertThrows(SecurityException::class.java) { bindAs("com.jalrovik.wallet", read, write).ask { terminateDigitalKey(id, it) } }
        val service = bindAs("com.jalrovik.wallet", read, privileged)
        assertEquals("list [$id]", service.ask { listDigitalKeyIds(it) })
        assertEquals("void", service.ask { terminateDigitalKey(id, it) })
        // Termination reaches the server, which records TERMINATED for the key.
        assertEquals("TERMINATED", server.keys[id]!!["status"])
        assertEquals("list []", service.ask { listDigitalKeyIds(it) })
    }

    @Test
    fun sharingSessionsAreListedOnlyForAPrivilegedApp() {
        assertEquals("list []", bindAs("com.jalrovik.wallet", read, privileged).ask { listSharingSessionIds(it) })
        val refused = bindAs("com.jalrovik.wallet", read, write)
        assertThrows(SecurityException::class.java) { refused.ask { listSharingSessionIds(it) } }
    }

    @Test
    fun withoutAGracePeriodTheCheckPassesAndALockedDeviceComesFirst() {
        storeKey()
        val service = bindAs("com.jalrovik.wallet", read)
        assertEquals("int 0", service.ask { checkUserAuthenticationGracePeriod("0A0B", it) })
        shadowOf(ctx.getSystemService(android.app.KeyguardManager::class.java)).setKeyguardLocked(true)
        // A locked keyguard changes the answer for the same key to 1, so the lock is checked
        // before the grace period.
        assertEquals("int 1", service.ask { checkUserAuthenticationGracePeriod("0A0B", it) })
    }
}

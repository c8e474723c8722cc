/*
 * Tests CarDigitalKeyService's binder calls outside key creation, using the context, uid,
 * permission prefix, server, relay and loadKeys from CarKeyServersBase. bind installs a package
 * with the given permissions under that uid, makes it the calling uid, and returns an interface
 * over the bound service. Answers turns each callback into text in a queue; ask makes one Answers,
 * passes it to a call and returns the first answer, idling the main looper while it waits. Tests
 * compare those strings with the expected results, then check CarKeyEndpointManager,
 * CarKeyConfigureManager, the server's keys and the relay's mailboxes and calls.
 */
package com.oplus.cardigitalkey

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Binder
import android.os.IBinder
import android.os.Looper
import android.os.Parcel
import android.provider.Settings
import com.oplus.cardigitalkey.dkf.manager.CarKeyConfigureManager
import com.oplus.cardigitalkey.dkf.manager.CarKeyEndpointManager
import com.oplus.cardigitalkey.dkf.storage.CarKeyEndpoint
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBinder
import org.solrafen.android.ccc.digitalkey.DigitalKeyAccessProfile
import org.solrafen.android.ccc.digitalkey.DigitalKeyData
import org.solrafen.android.ccc.digitalkey.DigitalKeySharingSession
import org.solrafen.android.ccc.digitalkey.DigitalKeySignatureResult
import org.solrafen.android.ccc.digitalkey.IDigitalKeyCallback
import org.solrafen.android.ccc.digitalkey.IDigitalKeyEventCallback
import org.solrafen.android.ccc.digitalkey.IDigitalKeyFramework
import org.solrafen.android.ccc.digitalkey.KeyConfigurationData
import java.time.LocalDateTime
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** Device check, key lifecycle, policies, sessions by mailbox, authorizations and permissions through CarDigitalKeyService's binder. */
@RunWith(RobolectricTestRunner::class)
class CarKeyManagementBinderTest : CarKeyServersBase() {
    /** [pkg] installed with the given permissions; the service bound as it. */
    private fun bind(pkg: String, vararg granted: String): IDigitalKeyFramework {
        shadowOf(ctx.packageManager).installPackage(PackageInfo().apply {
            packageName = pkg
            // Each granted suffix is prefixed with perm; the flags array has one GRANTED entry for
            // each suffix, so all of them count as granted.
            requestedPermissions = granted.map { perm + it }.toTypedArray()
            requestedPermissionsFlags = IntArray(granted.size) { PackageInfo.REQUESTED_PERMISSION_GRANTED }
            applicationInfo = ApplicationInfo().apply { packageName = pkg; uid = this@CarKeyManagementBinderTest.uid }
        })
        shadowOf(ctx.packageManager).setNameForUid(uid, pkg)
        // The service identifies its caller through this uid, which is mapped to pkg on the line
        // above.
        ShadowBinder.setCallingUid(uid)
        val service = Robolectric.buildService(CarDigitalKeyService::class.java).create().bind().get()
        return IDigitalKeyFramework.Stub.asInterface(remote(service.onBind(Intent())))
    }

    /**
     * The same package every test binds as, except the capability check's second caller.
     */
    private fun wallet(vararg granted: String) = bind("com.jalrovik.wallet", *granted)

    /** The app's callback (plain or event): each answer as text. */
    private class Answers : IDigitalKeyEventCallback.Stub() {
        val got = LinkedBlockingQueue<String>()
        // Keep the last session and key data received, for tests that read fields after next().
        var session: DigitalKeySharingSession? = null
        var key: DigitalKeyData? = null
        // Takes one answer, waiting up to 30 s and idling the main looper between 20 ms polls. It
        // returns "timeout" rather than failing, so the mismatch appears in the assertion.
        fun next(): String {
            val deadline = System.currentTimeMillis() + 30_000
            while (System.currentTimeMillis() < deadline) {
                got.poll(20, TimeUnit.MILLISECONDS)?.let { return it }
                shadowOf(Looper.getMainLooper()).idle()
            }
            return "timeout"
        }
        // asInterface over a plain forwarding Binder finds no local interface and returns a proxy,
        // so each call is marshalled through Parcels and transact instead of reaching the stub
        // directly.
        val callback: IDigitalKeyCallback = IDigitalKeyCallback.Stub.asInterface(object : IDigitalKeyCallback.Stub() {
            override fun onBooleanResult(value: Boolean) { got += "bool $value" }
            override fun onStringListResult(list: MutableList<String>?) { got += "list $list" }
            override fun onDigitalKeyDataResult(data: DigitalKeyData?) { key = data; got += "data ${data?.status}" }
            override fun onRemoteError(errorCode: Int) { got += "error $errorCode" }
            override fun onVoidResult() { got += "void" }
            override fun onIntegerResult(value: Int) { got += "int $value" }
            override fun onByteListResult(bytes: ByteArray?) {}
            override fun onDigitalKeySharingSessionResult(s: DigitalKeySharingSession?) { session = s; got += "session ${s?.status}" }
            override fun onDigitalKeySignatureResult(r: DigitalKeySignatureResult?) {}
            override fun onIntListResult(values: IntArray?) {}
        }.let { remote(it) })
        // Builds a new proxy on each read, wrapping this object the same way as callback.
        val events: IDigitalKeyEventCallback get() = IDigitalKeyEventCallback.Stub.asInterface(remote(this))
        // Passes every transaction unchanged to target and returns target's result.
        private fun remote(target: IBinder) = object : Binder() {
            override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int) = target.transact(code, data, reply, flags)
        }
        override fun onVehicleNotificationReceivedInternal(notification: ByteArray?) {}
        override fun onStatusChangedInternal(status: String?) {}
        override fun onProprietaryDataChangedInternal() {}
        override fun onUserAuthenticationPolicyChangedInternal(newPolicy: String?) {}
        override fun onSendRekCmdInternal(status: Int) {}
        override fun onSendThroughCmdInternal(status: Int) {}
        // Only the four set-policy events record a status; the other event callbacks are ignored.
        override fun onSetNewVehiclePolicyInternal(status: Int) { got += "status $status" }
        override fun onSetPreferredInternal(status: Int) { got += "status $status" }
        override fun onSetRkeAuthConfigInternal(status: Int) { got += "status $status" }
        override fun onSetUaPolicyInternal(status: Int) { got += "status $status" }
        override fun onVehicleOemAppMessageReceived(oemData: ByteArray?) {}
        override fun onVehicleConnectionStatusUpdated(status: Boolean) {}
        override fun onWccChanged(wcc: String?) {}
    }

    /**
     * Returns only the first answer; any later answer to the same call is left unread.
     */
    private fun ask(call: (Answers) -> Unit) = Answers().also(call).next()

    /** Keys for the vehicles on the card, loaded by the app; gives their ids, each tracked on the server. */
    private fun keysOnSe(vararg vins: String): List<String> =
        loadKeys(*vins).onEach { server.keys[it] = mutableMapOf("status" to "ACTIVE") }

    @Test
    fun theDeviceTheKeyAndTheConfigAnswerTheCapabilityChecks() {
        val pm = shadowOf(ctx.packageManager)
        pm.setSystemFeature("android.hardware.nfc", true)
        pm.setSystemFeature("android.hardware.bluetooth_le", true)
        // The map key equals the vehicleIdentifier bytes in hex, and the key id 0A0B is the one
        // the support query below finds.
        CarKeyEndpointManager.endpoints["0102"] = CarKeyEndpoint("owner").apply {
            keyId = byteArrayOf(0x0A, 0x0B)
            endpointConfiguration.vehicleIdentifier = byteArrayOf(1, 2)
            deviceConfiguration.wirelessCapConfiguration.mSupportBle = true
        }
        // A different caller, bound with READ only, gets an int from isCreateDigitalKeyPossible,
        // where the wallet gets a bool further down.
        assertEquals("int 7", ask { bind("com.heytap.tas", "READ").isCreateDigitalKeyPossible(it.callback) })
        val service = wallet("READ")
        assertEquals("int 3", ask { service.getWirelessCapabilities(it.callback) })
        assertEquals("int 2", ask { service.getSupportCapacity("0A0B", it.callback) })
        // FFFF matches no endpoint's key id.
        assertEquals("error 30003", ask { service.getSupportCapacity("FFFF", it.callback) })
        // The wallet's bool answer follows this saved install status: false, then true.
        CarKeyConfigureManager.saveDkaInstallStatus(false)
        assertEquals("bool false", ask { service.isCreateDigitalKeyPossible(it.callback) })
        CarKeyConfigureManager.saveDkaInstallStatus(true)
        assertEquals("bool true", ask { service.isCreateDigitalKeyPossible(it.callback) })
    }

    @Test
    fun aKeyIsSuspendedResumedThenAllKeysAreTerminated() {
        val (id, other) = keysOnSe("0102030405060708", "0807060504030201")
        val service = wallet("READ", "WRITE")
        assertEquals("void", ask { service.managerKeyRequest(id, "SUSPEND", null, it.callback) })
        assertEquals("SUSPENDED", server.keys[id]!!["status"])
        assertEquals("data STATUS_SUSPENDED", ask { service.getDigitalKey(id, it.callback) })
        assertEquals("void", ask { service.managerKeyRequest(id, "RESUME", null, it.callback) })
        assertEquals("data STATUS_ACTIVE", ask { service.getDigitalKey(id, it.callback) })
        // a key the cloud does not know stays as it was
        server.keys.remove(id)
        assertEquals("error 30017", ask { service.managerKeyRequest(id, "SUSPEND", null, it.callback) })
        assertEquals("data STATUS_ACTIVE", ask { service.getDigitalKey(id, it.callback) })
        // id is tracked on the server again before terminateAllDigitalKey; afterwards the other
        // key reads TERMINATED there and the phone lists no keys.
        server.keys[id] = mutableMapOf("status" to "ACTIVE")
        assertEquals("void", ask { service.terminateAllDigitalKey(it.callback) })
        assertEquals("TERMINATED", server.keys[other]!!["status"])
        assertEquals("list []", ask { service.listDigitalKeyIds(it.callback) })
    }

    @Test
    fun policiesAreStoredAndTheRkeTypeMustFitTheAuthConfig() {
        val (id) = keysOnSe("0102030405060708")
        val service = wallet("READ", "WRITE")
        // Policy setters answer through the event callback, which ask records as "status <n>".
        assertEquals("status 0", ask { service.setDigitalKeyPreferred(id, true, it.events) })
        // Marking the key preferred also makes it the configured default key id.
        assertTrue(CarKeyEndpointManager.findEndpoint(id)!!.mPreferred && CarKeyConfigureManager.getDigitalKeyId() == id)
        assertEquals("status 0", ask { service.setDigitalKeyNewVehiclePolicy(true, it.events) })
        assertTrue(CarKeyConfigureManager.isNewVehiclePolicy())
        // config 3 refuses the timed type 2, takes type 1
        assertEquals("status 0", ask { service.setDigitalKeyRkeAuthConfig(3, it.events) })
        assertEquals("status 1", ask { service.setDigitalKeyUaPolicy(2, 30, it.events) })
        assertEquals("status 0", ask { service.setDigitalKeyUaPolicy(1, 0, it.events) })
        assertEquals(1, CarKeyConfigureManager.getRkeUaPolicy())
        // a grace period set: the last authentication is older, so the user must authenticate (2)
        Settings.Global.putInt(ctx.contentResolver, "os.carlink.ccc.rke", 1)
        // The grace period is 60 for this key.
        assertEquals("void", ask { service.setUserAuthenticationGracePeriod(id, 60, it.callback) })
        assertEquals("int 2", ask { service.checkUserAuthenticationGracePeriod(id, it.callback) })
        // the key reads it back, and it goes to the server after the answer
        assertEquals(60L, Answers().apply { service.getDigitalKey(id, callback); next() }.key!!.userAuthenticationGracePeriod)
        // Waits up to 250 × 20 ms = 5 s for the server to receive the grace period, which its map
        // holds as the Double 60.0.
        repeat(250) { if (server.keys[id]!!["userAuthorizationGracePeriod"] == null) Thread.sleep(20) }
        assertEquals(60.0, server.keys[id]!!["userAuthorizationGracePeriod"])
    }

    @Test
    fun theOwnersSessionIsFoundListedAndCancelledByItsMailbox() {
        val service = wallet("READ", "WRITE", "PRIVILEGED")
        val owner = Answers()
        // Shares the single loaded key with access profile 1, valid for one day from now.
        service.requestDigitalKeySharing(keysOnSe("0102030405060708").single(), KeyConfigurationData().apply {
            digitalKeyAccessProfile = DigitalKeyAccessProfile().apply { standardAccessProfile = 1 }
            notBeforeTime = LocalDateTime.now()
            notAfterTime = notBeforeTime.plusDays(1)
            friendName = "friend"
        }, owner.callback)
        // The owner's two session answers arrive in this order on its own queue.
        assertEquals("session STATUS_SHARING_SESSION_GENERATED", owner.next())
        assertEquals("session STATUS_SHARING_SESSION_CREATE", owner.next())
        // Exactly one mailbox must exist on the relay once the session has been created.
        val mailbox = relay.mailboxes.keys.single()
        assertEquals("list [$mailbox]", ask { service.listSharingMailboxIds(it.callback) })
        val byMailbox = Answers().apply { service.getSharingSessionByMailboxId(mailbox, callback); next() }.session!!
        assertEquals(owner.session!!.sessionId, byMailbox.sessionId)
        assertEquals(mailbox, Answers().apply { service.getSharingSession(byMailbox.sessionId, callback); next() }.session!!.mailboxId)
        // Counted under the lock of relay.calls, so it does not race with the relay recording new
        // calls.
        fun puts() = synchronized(relay.calls) { relay.calls.count { it.method == "PUT" } }
        // Taken before the cancel, so the single extra PUT it causes can be counted.
        val written = puts()
        assertEquals("void", ask { service.cancelSharingSessionByMailboxId(mailbox, it.callback) })
        repeat(250) { if (puts() == written) Thread.sleep(20) } // the owner's cancel goes to the mailbox after the answer
        assertEquals(written + 1, puts())
        assertEquals("list []", ask { service.listSharingMailboxIds(it.callback) })
        // Once cancelled, the mailbox is no longer listed and no session is found by it.
        assertEquals("error 30003", ask { service.getSharingSessionByMailboxId(mailbox, it.callback) })
    }

    @Test
    fun authorizationsAndPermissionsAnswerWithoutAScreen() {
        val (id) = keysOnSe("0102030405060708")
        // The wallet holds READ and PRIVILEGED but not WRITE for these checks.
        val service = wallet("READ", "PRIVILEGED")
        assertEquals("bool true", ask { service.checkAuthorizations(id, it.callback) })
        assertEquals("bool false", ask { service.requestPermissions(it.callback) })
        assertEquals("bool true", ask { service.openBluetooth(id, it.callback) })
    }
}

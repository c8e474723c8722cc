package com.oplus.cardigitalkey.dkf.manager

import android.os.Looper
import com.android.se.EmbeddedSecureElement
import com.android.se.SeStandIn
import com.jalrovik.utils.AppUtil
import com.oplus.cardigitalkey.dkf.test.TestDigitalKeyApiManager
import com.oplus.cardigitalkey.utils.ConfigUtil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.solrafen.android.ccc.digitalkey.DigitalKeyAccessProfile
import org.solrafen.android.ccc.digitalkey.DigitalKeyData
import org.solrafen.android.ccc.digitalkey.DigitalKeySharingSession
import org.solrafen.android.ccc.digitalkey.KeyConfigurationData
import org.solrafen.android.ccc.digitalkey.IDigitalKeyCallback
import standin.server.OemTsmServer
import standin.server.RelayMailboxServer
import java.time.LocalDateTime
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** The framework's key jobs through CarKeyApiEventManager, on the SE and key-server stand-ins. */
@RunWith(RobolectricTestRunner::class)
class CarKeyApiEventManagerTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private lateinit var se: EmbeddedSecureElement
    private val server = OemTsmServer()
    private val relay = RelayMailboxServer()

    /** Records each answer as text: "list [..]", "data <vehicleId> <status>", "void", "error <code>". */
    private class Answers : IDigitalKeyCallback.Stub() {
        val got = LinkedBlockingQueue<String>()
        /** Waits for the next answer, letting the main looper run what the work posts to it. */
        fun next(): String {
            val deadline = System.currentTimeMillis() + 10_000
            while (System.currentTimeMillis() < deadline) {
                got.poll(20, TimeUnit.MILLISECONDS)?.let { return it }
                shadowOf(Looper.getMainLooper()).idle()
            }
            return "timeout"
        }
        override fun onStringListResult(list: MutableList<String>?) { got += "list ${list?.sorted()}" }
        override fun onDigitalKeyDataResult(data: DigitalKeyData?) { got += "data ${data?.vehicleId} ${data?.status}" }
        override fun onVoidResult() { got += "void" }
        override fun onRemoteError(errorCode: Int) { got += "error $errorCode" }
        override fun onBooleanResult(value: Boolean) {}
        override fun onByteListResult(bytes: ByteArray?) {}
        override fun onDigitalKeySharingSessionResult(s: DigitalKeySharingSession?) { got += "session ${s?.status} ${s?.mailboxId}" }
        override fun onDigitalKeySignatureResult(r: org.solrafen.android.ccc.digitalkey.DigitalKeySignatureResult?) {}
        override fun onIntListResult(values: IntArray?) {}
        override fun onIntegerResult(value: Int) {}
    }

    /** Runs the main looper until [done] holds (at most 30 s: the loading is slow under load). */
    private fun await(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 30_000
        while (!done() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    @Before
    fun setUp() {
        AppUtil.setContext(ctx)
        ShadowLog.stream = System.out
        // a late loading (app start, earlier test) would add keys of another card after the test's own
        SeStandIn.awaitIdle()
        CarKeyEndpointManager.reset()
        ConfigUtil.testMode = true // the SE stand-in's built-in SCP03 keys
        se = SeStandIn.install()
        server.start()
        relay.start()
        TestDigitalKeyApiManager.instance.setTestConfig(
            TestDigitalKeyApiManager.TestConfig(oemServerUrl = server.url(), relayServerUrl = relay.relayUrl))
    }

    @After
    fun tearDown() {
        server.shutdown()
        relay.shutdown()
        TestDigitalKeyApiManager.instance.setTestConfig(null)
        ConfigUtil.testMode = false
        CarKeyEndpointManager.reset()
    }

    private fun startWith(vararg vehicleIds: String): List<String> {
        val ids = SeStandIn.storeKeys(se, *vehicleIds)
        CarKeyApiEventManager.init(ctx)
        // each stored key has its endpoint (a count would take stale ones), and the loading is over
        await { ids.all { CarKeyEndpointManager.findEndpoint(it) != null } }
        SeStandIn.awaitIdle()
        return ids
    }

    @Test
    fun storedKeysAreListedAndRead() {
        val ids = startWith("0102030405060708", "1112131415161718")
        val answers = Answers()
        CarKeyApiEventManager.listDigitalKeyIds("app", answers)
        assertEquals("list ${ids.sorted()}", answers.next())
        CarKeyApiEventManager.getDigitalKey(ids[1], "app", answers)
        assertEquals("data 1112131415161718 STATUS_ACTIVE", answers.next())
        CarKeyApiEventManager.getDigitalKey("00", "app", answers)
        assertEquals("error 30003", answers.next())
    }

    @Test
    fun terminatingAKeyEndsItInTheSeAndTheCloud() {
        val ids = startWith("0102030405060708", "1112131415161718")
        server.keys[ids[0]] = mutableMapOf("status" to "ACTIVE")
        val answers = Answers()
        CarKeyApiEventManager.terminateDigitalKey(ids[0], "app", answers)
        assertEquals("void", answers.next())
        assertEquals("TERMINATED", server.keys[ids[0]]!!["status"])
        CarKeyApiEventManager.listDigitalKeyIds("app", answers)
        assertEquals("list [${ids[1]}]", answers.next())
        // the cloud refusing (key not tracked) leaves the key in place
        CarKeyApiEventManager.terminateDigitalKey(ids[1], "app", answers)
        assertEquals("error 30017", answers.next())
    }

    @Test
    fun ownerShareCreatesAMailboxOnTheRelay() {
        val ids = startWith("0102030405060708")
        val config = KeyConfigurationData().apply {
            digitalKeyAccessProfile = DigitalKeyAccessProfile().apply { standardAccessProfile = 1 }
            notBeforeTime = LocalDateTime.now()
            notAfterTime = notBeforeTime.plusDays(1)
            friendName = "friend"
        }
        val answers = Answers()
        CarKeyApiEventManager.requestDigitalKeySharing(ids[0], config, "app", answers)
        // The session is reported as generated first, then as created once the mailbox exists.
        assertEquals("session STATUS_SHARING_SESSION_GENERATED null", answers.next())
        val created = answers.next()
        assertEquals("session STATUS_SHARING_SESSION_CREATE ${relay.mailboxes.keys.singleOrNull()}", created)
    }
}

/*
 * Checks how AppWhiteListRusHandler fills its server URLs, car-maker ids and signature lists,
 * first with no RUS config and then from configs the RUS service delivers. The nested RusProvider
 * stands in for the ROM-update content provider and serves the XML held in the shared `delivered`
 * field. Each test therefore sets `delivered` before it calls loadWhiteList or sends the update
 * broadcast through a RusBroadcastReceiver. Test mode in TestDigitalKeyApiManager overrides both
 * URLs while it is set, and the @After step clears it.
 */
package com.oplus.cardigitalkey.rus

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import org.robolectric.RuntimeEnvironment
import com.oplus.cardigitalkey.dkf.test.TestDigitalKeyApiManager
import com.oplus.cardigitalkey.dkf.test.TestDigitalKeyApiManager.TestConfig
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppWhiteListRusHandlerTest {

    /** The RUS service's side: one delivered config, served by name. */
    class RusProvider : ContentProvider() {
        override fun onCreate() = true
        /**
         * Ignores the uri, projection, selection and sort order. It adds the row only when the
         * first selection argument names the whitelist config, so any other config, or null
         * selection args, gets an empty cursor.
         */
        override fun query(u: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?): Cursor =
            MatrixCursor(arrayOf("xml")).apply { if (a?.get(0) == "app_dkf_torderen_app_white_list") addRow(arrayOf(delivered)) }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    /**
     * The Robolectric application: it builds the handler and is the context passed to onReceive.
     */
    private val context = RuntimeEnvironment.getApplication()

    /** The RUS receiver with the handler registered under its config name, as the app registers it. */
    private fun receiverFor(handler: AppWhiteListRusHandler) =
        RusBroadcastReceiver().apply { registerHandler("app_dkf_torderen_app_white_list", handler) }

    /** The RUS service's broadcast that the whitelist config was updated. */
    private val update = Intent("oplus.intent.action.ROM_UPDATE_CONFIG_SUCCESS")
        .putStringArrayListExtra("ROM_UPDATE_CONFIG_LIST", arrayListOf("app_dkf_torderen_app_white_list"))

    /**
     * Test mode lives in a process-wide singleton, so clearing it after every test keeps
     * overridden URLs from reaching the next test, even when an assertion fails midway.
     */
    @After
    fun testModeOff() = TestDigitalKeyApiManager.getInstance().setTestConfig(null)

    @Test
    fun assetWhitelistSetsServersAndTestModeOverridesThem() {
        val handler = AppWhiteListRusHandler(context)
        // No RusProvider is set up in this test, so the values checked below come from the
        // handler's own whitelist.
        handler.loadWhiteList()
        assertEquals("http://127.0.0.1:8080", handler.getOemServerUrl())
        assertEquals("http://127.0.0.1:8080/relay-server/ccc/v1/m", handler.getRelayServerUrl())
        assertEquals("BMW1", handler.getOemIdByName("BMW"))
        assertTrue(handler.isTorderenEnabled("45584544"))
        // A package the whitelist does not name gets remote version 1.
        assertEquals(1, handler.getRemoteVersion("unknown"))
        // a DKF_CCC_CREATE_KEY element is a DKF_CCC_ one too
        assertEquals(2, handler.getCccSignaturesByPackage("com.example.carkeytest").size +
            handler.getCccSignaturesByPackage("com.jalrovik.wallet").size)

        // Once the test config is set, both getters return its URLs instead of the loaded ones,
        // with no reload.
        TestDigitalKeyApiManager.getInstance().setTestConfig(TestConfig("http://127.0.0.1:1/oem", "http://127.0.0.1:1/relay"))
        assertEquals("http://127.0.0.1:1/oem", handler.getOemServerUrl())
        assertEquals("http://127.0.0.1:1/relay", handler.getRelayServerUrl())

        // Clearing the test config brings back the loaded URL, again without a reload.
        TestDigitalKeyApiManager.getInstance().setTestConfig(null)
        assertEquals("http://127.0.0.1:8080", handler.getOemServerUrl())
    }

    @Test
    fun rusUpdateReplacesListsButKeepsAbsentSettings() {
        // Registered under the authority the handler queries, and before loadWhiteList, so the
        // load reads `delivered` from it.
        Robolectric.setupContentProvider(RusProvider::class.java, "com.oplus.romupdate.provider")
        val handler = AppWhiteListRusHandler(context)
        val receiver = receiverFor(handler)
        // This config has server URLs but no maker entries. The empty id for the maker name shows
        // that a delivered config replaces the maker list rather than adding to it.
        delivered = "<l><OEM_server_URL URL=\"http://127.0.0.1:2\" RELAY_SERVER_URL=\"http://127.0.0.1:3\"/></l>"
        handler.loadWhiteList()
        assertEquals("", handler.getOemIdByName("BMW"))

        // This update has one maker entry and no OEM_server_URL element. The new maker is found
        // and the earlier OEM URL stays. Package `p` gets no create-key signature because its
        // element is a plain DKF_CCC_ one.
        delivered = "<l><DKF_CCC_1 OEMID=\"AUDI\" name=\"Audi\" packageName=\"p\" signature=\"s\"/></l>"
        // Drives the receiver directly with the update broadcast; its config list names the same
        // config the handler was registered under.
        receiver.onReceive(context, update)
        assertEquals("AUDI", handler.getOemIdByName("Audi"))
        assertEquals("http://127.0.0.1:2", handler.getOemServerUrl())
        assertNull(handler.getCreateKeySignature("p"))
    }

    @Test
    fun rusUpdateWithoutRelayUrlKeepsTheRelayUrl() {
        Robolectric.setupContentProvider(RusProvider::class.java, "com.oplus.romupdate.provider")
        val handler = AppWhiteListRusHandler(context)
        val receiver = receiverFor(handler)
        delivered = ""
        handler.loadWhiteList()

        // The URL element carries no RELAY_SERVER_URL attribute, so only the OEM URL changes and
        // the relay URL keeps the value the first test saw.
        delivered = "<l><OEM_server_URL URL=\"http://127.0.0.1:2\"/></l>"
        receiver.onReceive(context, update)
        assertEquals("http://127.0.0.1:2", handler.getOemServerUrl())
        assertEquals("http://127.0.0.1:8080/relay-server/ccc/v1/m", handler.getRelayServerUrl())
    }

    companion object {
        @Volatile
        var delivered = ""
    }
}

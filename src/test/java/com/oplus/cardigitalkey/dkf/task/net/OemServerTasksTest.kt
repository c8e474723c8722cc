/*
 * Runs GetScp03SenderNetTask and QueryCertNetTask against a local OemTsmServer. setUp installs
 * AndroidKeyStoreStandIn and starts the server holding only the device OEM CA certificate. It then
 * points the test config at the server's URL and sets a 42-byte CPLC of values 0 to 41. tearDown
 * stops the server and clears the config.
 */
package com.oplus.cardigitalkey.dkf.task.net

import com.jalrovik.utils.AppUtil
import com.oplus.cardigitalkey.R
import com.oplus.cardigitalkey.dkf.manager.CarKeyConfigureManager
import com.oplus.cardigitalkey.dkf.test.TestDigitalKeyApiManager
import com.oplus.cardigitalkey.utils.ByteUtils
import com.oplus.cardigitalkey.utils.ConfigUtil
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.keystore.AndroidKeyStoreStandIn
import standin.server.OemTsmServer

/** The CCC OEM/TSM tasks against the key server's stand-in on 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
class OemServerTasksTest {
    private val ctx = RuntimeEnvironment.getApplication()
    /**
     * Read once, on first use; the same bytes go to the server and into the comparison.
     */
    private val deviceOemCa by lazy { ctx.resources.openRawResource(R.raw.device_oem_ca).readBytes() }
    private lateinit var server: OemTsmServer

    @Before
    fun setUp() {
        AppUtil.setContext(ctx)
        CarKeyConfigureManager.getInstance(ctx)
        AndroidKeyStoreStandIn.install()
        // Only CERT_DEVICE_OEM_CA is given, so a CERT_ENDPOINT query finds nothing.
        server = OemTsmServer(certs = mapOf(QueryCertNetTask.CertType.CERT_DEVICE_OEM_CA to deviceOemCa))
        server.start()
        TestDigitalKeyApiManager.instance.setTestConfig(TestDigitalKeyApiManager.TestConfig(oemServerUrl = server.url()))
        ConfigUtil.setCplc(ByteArray(42) { it.toByte() })
    }

    @After
    fun tearDown() {
        server.shutdown()
        TestDigitalKeyApiManager.instance.setTestConfig(null)
    }

    @Test
    fun scp03KeysArriveOverEcdhAndAreStored() {
        // The task must return non-null, and the server must end with exactly one ssdKeys entry,
        // or single() throws.
        assertNotNull(GetScp03SenderNetTask().execute("ccc"))
        val keys = server.ssdKeys.values.single()
        // The server's key1 must be stored as Kenc and its key3 as Krmac.
        assertArrayEquals(ByteUtils.hexToBytes(keys["key1"] as String), CarKeyConfigureManager.getKenc())
        assertArrayEquals(ByteUtils.hexToBytes(keys["key3"] as String), CarKeyConfigureManager.getKrmac())
    }

    @Test
    fun certificateQueryReturnsTheServersCertificate() {
        // Turned off for the query and restored to true in finally, even when an assertion fails.
        ConfigUtil.offlineAuth = false
        try {
            assertArrayEquals(deviceOemCa, QueryCertNetTask().execute("BMW", QueryCertNetTask.CertType.CERT_DEVICE_OEM_CA, null)!!.encoded)
            // a type the server does not hold gives no certificate
            assertNull(QueryCertNetTask().execute("BMW", QueryCertNetTask.CertType.CERT_ENDPOINT, null))
        } finally {
            ConfigUtil.offlineAuth = true
        }
    }
}

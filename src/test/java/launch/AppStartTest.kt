/*
 * Runs AppStart's start in user mode and checks three things: SCP03 keys arrived, and both keys
 * stored on the SE loaded as active endpoints.
 */
package launch

import com.oplus.cardigitalkey.dkf.manager.CarKeyConfigureManager
import com.oplus.cardigitalkey.dkf.manager.CarKeyEndpointManager
import com.oplus.cardigitalkey.utils.ConfigUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The README's start in the app's normal (user) mode. */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    @Test
    fun theStartLoadsTheKeysInTheSeWithKeysFromTheKeyServer() {
        AppStart().start()
        assertTrue(ConfigUtil.isCccUserMode() && CarKeyConfigureManager.hasScp03Keys())
        assertEquals(2, AppStart.keyIds.size)
        // findEndpoint gives null for a key the reload never reached, so a missing endpoint also
        // fails this check.
        AppStart.keyIds.forEach { assertEquals("STATUS_ACTIVE", CarKeyEndpointManager.findEndpoint(it)?.status) }
    }
}

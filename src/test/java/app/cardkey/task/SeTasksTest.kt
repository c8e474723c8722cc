package app.cardkey.task

import android.content.Context
import app.carkey.provider.Scp03Defaults
import com.android.se.CardCrypto
import com.android.se.EmbeddedSecureElement
import com.android.se.SeStandIn
import com.oplus.cardigitalkey.dkf.manager.CarKeySeService
import com.oplus.cardigitalkey.utils.ConfigUtil
import com.oplus.cardigitalkey.utils.TlvTags
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SeTasksTest {
    private lateinit var se: EmbeddedSecureElement
    private val context: Context get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // Waits for background card work left over from app start, so it cannot interleave with
        // this test's commands; install then binds SEService to this test's card.
        SeStandIn.awaitIdle()
        se = SeStandIn.install()
    }

    @Test
    fun cplcIsReadFromTheIsdAndAnAbsentAppletSelectsAs6A82() {
        assertTrue(GetCplcTask(context).execute())
        // After a successful execute, ConfigUtil holds the same CPLC bytes as the card.
        assertArrayEquals(se.cplc, ConfigUtil.getCplc())
        assertArrayEquals(CardCrypto.unhex("6A82"), SelectTask(context, CardCrypto.unhex("A0000000010203")).select())
    }

    @Test
    fun dkaCommandsGoThroughScp03() {
        val oemPk = CardCrypto.point(CardCrypto.newP256().public)
        assertTrue(StoreDataTask(oemPk, context, Scp03Defaults.createSender()).storeData())
        // the card refuses a point that is not on the curve, and a key id it does not hold
        assertFalse(StoreDataTask(oemPk.copyOf().also { it[64] = (it[64] + 1).toByte() }, context, Scp03Defaults.createSender()).storeData())
        // The card does not hold key id 1, yet sign still returns a result object: result 1, with
        // the card's status word 6A88 as data.
        val sign = SignTask(ByteArray(16), ByteArray(20), context, 1, Scp03Defaults.createSender()).sign()!!
        assertEquals(1, sign.result)
        assertArrayEquals(CardCrypto.unhex("6A88"), sign.data)
    }

    @Test
    fun activationSwitchesTheAppletOnAndOff() {
        assertTrue(ActivationTask(TlvTags.appletAid(), context, Scp03Defaults.createSender()).activate())
        assertTrue(se.applet(TlvTags.appletAid())!!.contactlessActive)
        assertTrue(ActivationTask(TlvTags.appletAid(), context, Scp03Defaults.createSender()).deactivate())
        assertFalse(se.applet(TlvTags.appletAid())!!.contactlessActive)
    }

    @Test
    fun rawApdusPassThroughToTheApplet() {
        val service = CarKeySeService(context, null, TlvTags.getPersoAppletId(), false)
        assertArrayEquals(CardCrypto.unhex("4003030B019000"), SendToSeTask(service, CardCrypto.unhex("00CA004000")).send())
        service.deInit()
    }
}

/*
 * Opens StatementActivity with a chosen intent action, answers its latest AlertDialog with one
 * button and checks the stored agreement flag, the result code and that the activity finishes.
 * answer resets the flag first, so each test starts from the not-agreed state whatever an earlier
 * run stored.
 */
package com.oplus.cardigitalkey.dkf.activity

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class StatementActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun answer(action: String, button: Int): Activity {
        // Clears any stored agreement before the activity is built, so the dialog is answered from
        // a known state.
        StatementHelper.setAgreeUserStatement(app, false)
        val activity = Robolectric.buildActivity(StatementActivity::class.java, Intent(action)).setup().get()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(button).performClick()
        // The click's effects are posted, so idling the looper is needed before the flag and
        // result code are read.
        shadowOf(Looper.getMainLooper()).idle()
        return activity
    }

    @Test
    fun agreeingStoresTheStatementAndReturnsOk() {
        // Positive answer on the plain statement action: the agreement is stored and the result is
        // RESULT_OK.
        val activity = answer("oplus.intent.action.CarDigitalKey.USER_STATEMENT", DialogInterface.BUTTON_POSITIVE)
        assertTrue(StatementHelper.isAgreeUserStatement(app))
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun torderenRefusalReports20022() {
        // Negative answer on the TORDEREN action: the flag stays false and the result code is
        // 20022 rather than RESULT_CANCELED.
        val activity = answer("oplus.intent.action.CarDigitalKey.TORDEREN.USER_STATEMENT", DialogInterface.BUTTON_NEGATIVE)
        assertFalse(StatementHelper.isAgreeUserStatement(app))
        assertEquals(20022, shadowOf(activity).resultCode)
        assertTrue(activity.isFinishing)
    }
}

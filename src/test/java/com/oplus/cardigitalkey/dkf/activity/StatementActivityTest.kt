/*
 * Launches StatementActivity for an intent action, answers its dialog, and checks the stored
 * agreement and the activity's result. answer() first clears the agreement. It then clicks the
 * chosen button on an AlertDialog, or, when the dialog is a COUIBottomSheetDialog, the matching
 * child of the panel's statement view. Finally it idles the main looper so the click's work
 * finishes before the checks.
 */
package com.oplus.cardigitalkey.dkf.activity

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import com.garberex.appcompat.panel.COUIBottomSheetDialog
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
import org.robolectric.shadows.ShadowDisplay
import org.robolectric.shadows.ShadowDisplayManager

@RunWith(RobolectricTestRunner::class)
class StatementActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun answer(action: String, button: Int): Activity {
        // Clearing first lets each check depend only on this answer.
        StatementHelper.setAgreeUserStatement(app, false)
        val activity = Robolectric.buildActivity(StatementActivity::class.java, Intent(action)).setup().get()
        // For the panel, BUTTON_POSITIVE picks child 2 and any other button picks child 3; a
        // dialog of any other type gets no click.
        when (val dialog = ShadowDialog.getLatestDialog()) {
            is AlertDialog -> dialog.getButton(button).performClick()
            // the panel's statement view: its agree and exit buttons are its third and fourth views
            is COUIBottomSheetDialog -> (dialog.d1().getChildAt(1) as ViewGroup)
                .getChildAt(if (button == DialogInterface.BUTTON_POSITIVE) 2 else 3).performClick()
        }
        shadowOf(Looper.getMainLooper()).idle()
        return activity
    }

    @Test
    fun agreeingStoresTheStatementAndReturnsOk() {
        val activity = answer("oplus.intent.action.CarDigitalKey.USER_STATEMENT", DialogInterface.BUTTON_POSITIVE)
        assertTrue(StatementHelper.isAgreeUserStatement(app))
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun torderenRefusalReports20022() {
        val activity = answer("oplus.intent.action.CarDigitalKey.TORDEREN.USER_STATEMENT", DialogInterface.BUTTON_NEGATIVE)
        assertFalse(StatementHelper.isAgreeUserStatement(app))
        assertEquals(20022, shadowOf(activity).resultCode)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun aTwoScreenPhoneAnswersOnThePanel() {
        // With this second display the latest dialog is expected to be the panel, as asserted
        // below.
        ShadowDisplayManager.addDisplay("", ShadowDisplay.getDefaultDisplay().name) // the second screen
        val agreed = answer("oplus.intent.action.CarDigitalKey.USER_STATEMENT", DialogInterface.BUTTON_POSITIVE)
        assertTrue(ShadowDialog.getLatestDialog() is COUIBottomSheetDialog)
        assertTrue(StatementHelper.isAgreeUserStatement(app))
        assertEquals(Activity.RESULT_OK, shadowOf(agreed).resultCode)
        // answer() clears the agreement again, and after this refusal it must stay false.
        val refused = answer("oplus.intent.action.CarDigitalKey.TORDEREN.USER_STATEMENT", DialogInterface.BUTTON_NEGATIVE)
        assertFalse(StatementHelper.isAgreeUserStatement(app))
        assertEquals(20022, shadowOf(refused).resultCode)
        assertTrue(refused.isFinishing)
    }
}

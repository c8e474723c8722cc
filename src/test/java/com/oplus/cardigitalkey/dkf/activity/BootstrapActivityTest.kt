/*
 * Drives BootstrapActivity under Robolectric through its two static launch calls and checks which
 * outcomes the shared callback records and whether the activity then finishes. Each test first
 * sets the system state, either a granted permission or a BiometricManager that cannot
 * authenticate. It then calls open, which runs the launch call, builds the activity from the
 * intent that call started and drains the main looper so the bootstrap work runs. The callback
 * appends "success", or the simple class name of the error, to results, so the assertions compare
 * the exact sequence of outcomes.
 */
package com.oplus.cardigitalkey.dkf.activity

import android.Manifest
import android.content.DialogInterface
import android.hardware.biometrics.BiometricManager
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import com.oplus.cardigitalkey.dkf.activity.bootstrap.BootstrapCallback
import com.oplus.cardigitalkey.dkf.activity.bootstrap.BootstrapInterceptor2
import com.oplus.cardigitalkey.dkf.activity.bootstrap.BootstrapRequest
import com.oplus.cardigitalkey.dkf.activity.bootstrap.BootstrapResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class BootstrapActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * JUnit 4 makes a new test instance for each test method, so this list starts empty in every
     * test.
     */
    private val results = mutableListOf<String>()
    private val callback = object : BootstrapCallback<BootstrapRequest, BootstrapResponse> {
        override fun onSuccess(interceptor: BootstrapInterceptor2<BootstrapRequest, BootstrapResponse>, request: BootstrapRequest, response: BootstrapResponse) { results += "success" }
        override fun onError(request: BootstrapRequest, t: Throwable) { results += t.javaClass.simpleName }
    }

    private fun open(launch: () -> Unit): BootstrapActivity {
        launch()
        // The launch call has to run first, because nextStartedActivity takes the intent it
        // recorded; the activity is built from that intent rather than from a hand-made one.
        val activity = Robolectric.buildActivity(BootstrapActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        // Runs the messages posted while the activity was set up, so the callback has already
        // fired when the test asserts.
        shadowOf(Looper.getMainLooper()).idle()
        return activity
    }

    @Test
    fun grantedPermissionSucceedsAndCloses() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        val activity = open { BootstrapActivity.launchPermissionRequest(app, arrayOf(Manifest.permission.BLUETOOTH_CONNECT), callback) }
        assertEquals(listOf("success"), results)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun uaWithoutScreenLockAsksFirstAndRefusalIsAUaError() {
        // A BiometricManager that cannot authenticate stands for a device without a screen lock,
        // which makes the authorization flow show its dialog before anything else.
        Shadow.extract<ShadowBiometricManager>(app.getSystemService(BiometricManager::class.java)).setCanAuthenticate(false)
        val activity = open { BootstrapActivity.launchAuthorization(app, callback) }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        // The negative click only posts work, so the looper must run before the recorded error can
        // be checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("BootstrapUaException"), results)
        assertTrue(activity.isFinishing)
    }
}

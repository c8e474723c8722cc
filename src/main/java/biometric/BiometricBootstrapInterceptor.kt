/*
 * Takes part in a bootstrap chain for requests flagged "ua". It builds an enrollment-settings
 * intent that allows device credential or weak biometrics and launches it through the activity
 * result launcher. It then judges the outcome by asking BiometricManager whether those
 * authenticators can authenticate now. When that check fails, the request's callback gets a
 * BootstrapUaException.
 */
package biometric

import android.content.Intent
import android.hardware.biometrics.BiometricManager
import android.provider.Settings
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import com.oplus.cardigitalkey.dkf.activity.bootstrap.ActivityResultInterceptor
import com.oplus.cardigitalkey.dkf.activity.bootstrap.BootstrapCallback
import com.oplus.cardigitalkey.dkf.activity.bootstrap.BootstrapChain
import com.oplus.cardigitalkey.dkf.activity.bootstrap.BootstrapExceptions.BootstrapUaException
import com.oplus.cardigitalkey.dkf.activity.bootstrap.BootstrapRequest
import com.oplus.cardigitalkey.dkf.activity.bootstrap.BootstrapResponse
import com.oplus.cardigitalkey.utils.Logger2

/**
 * Opens the biometric/screen-lock enrollment settings for a ua request that cannot authenticate
 * yet (after the user chose "go to settings" in the UA dialog). When authentication is possible on
 * return, the request goes on down the chain to the prompt; otherwise it ends with a UA error.
 */
class BiometricBootstrapInterceptor :
    ActivityResultInterceptor<Intent, ActivityResult>(ActivityResultContracts.StartActivityForResult()) {

    override fun accepts(request: BootstrapRequest): Boolean = request.checkFlag("ua")

    override fun checkConditions(
        appCompatActivity: AppCompatActivity,
        request: BootstrapRequest,
        input: Intent,
        result: ActivityResult?
    ): Boolean {
        // getSystemService may return null, so canAuthenticate is null and the comparison below
        // yields false, as it does for any status other than BIOMETRIC_SUCCESS.
        val canAuthenticate = appCompatActivity.getSystemService(BiometricManager::class.java)
            ?.canAuthenticate(AUTHENTICATIONS)
        Logger2.debug(TAG, "checkConditions: $canAuthenticate")
        return canAuthenticate == BiometricManager.BIOMETRIC_SUCCESS
    }

    /**
     * The same AUTHENTICATIONS mask is sent here as the allowed authenticators and is checked in
     * checkConditions, so enrollment offers exactly what the check accepts.
     */
    override fun buildInput(appCompatActivity: AppCompatActivity, request: BootstrapRequest): Intent =
        Intent(Settings.ACTION_BIOMETRIC_ENROLL)
            .putExtra(Settings.EXTRA_BIOMETRIC_AUTHENTICATORS_ALLOWED, AUTHENTICATIONS)

    override fun launch(input: Intent, activityResultLauncher: ActivityResultLauncher<Intent>) {
        activityResultLauncher.launch(input)
    }

    override fun handleException(
        chain: BootstrapChain<BootstrapRequest, BootstrapResponse>,
        request: BootstrapRequest,
        result: ActivityResult?,
        callback: BootstrapCallback<BootstrapRequest, BootstrapResponse>
    ) {
        // The activity result and the chain are not used here; every failure ends the request with
        // a UA error.
        callback.onError(request, BootstrapUaException(request))
    }

    private companion object {
        const val TAG = "-BootstrapActivity-"
        const val AUTHENTICATIONS: Int =
            BiometricManager.Authenticators.DEVICE_CREDENTIAL or BiometricManager.Authenticators.BIOMETRIC_WEAK
    }
}

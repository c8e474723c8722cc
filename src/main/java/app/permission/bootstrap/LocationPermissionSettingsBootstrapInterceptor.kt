/*
 * Handles bootstrap requests that carry a "locationPermission" extra by opening a permission
 * detail screen for background location with StartActivityForResult. The activity result is never
 * inspected. checkConditions asks PermissionUtil directly whether background location is granted,
 * so only the grant state after the screen closes decides the outcome. A grant ends the request
 * with an empty success response, and anything else ends it with a BootstrapPermissionException.
 * Neither outcome passes the request further down the chain.
 */
package app.permission.bootstrap

import android.Manifest
import android.content.Intent
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import com.oplus.cardigitalkey.dkf.activity.bootstrap.ActivityResultInterceptor
import com.oplus.cardigitalkey.dkf.activity.bootstrap.BootstrapCallback
import com.oplus.cardigitalkey.dkf.activity.bootstrap.BootstrapChain
import com.oplus.cardigitalkey.dkf.activity.bootstrap.BootstrapExceptions.BootstrapPermissionException
import com.oplus.cardigitalkey.dkf.activity.bootstrap.BootstrapRequest
import com.oplus.cardigitalkey.dkf.activity.bootstrap.BootstrapResponse
import com.oplus.cardigitalkey.utils.DisplayUtil
import com.oplus.cardigitalkey.utils.createPermissionDetailIntent
import com.oplus.cardigitalkey.utils.PermissionUtil
import com.oplus.cardigitalkey.utils.Logger

class LocationPermissionSettingsBootstrapInterceptor :
    ActivityResultInterceptor<Intent, ActivityResult>(ActivityResultContracts.StartActivityForResult()) {
    companion object {
        private const val TAG = "LocationPermissionSettingsBootstrapInterceptor"
    }

    /**
     * Only the presence of the extra is checked; its value is never read.
     */
    override fun accepts(request: BootstrapRequest) = request.hasExtra("locationPermission")
    override fun checkConditions(
        appCompatActivity: AppCompatActivity,
        request: BootstrapRequest,
        input: Intent,
        result: ActivityResult?
    ): Boolean {
        // The result argument is ignored, so a cancelled screen still passes if the permission
        // happens to be granted.
        return PermissionUtil.hasBackgroundLocationPermission(appCompatActivity).also {
            Logger.log(TAG, "checkConditions: $it")
        }
    }
    override fun handleException(
        chain: BootstrapChain<BootstrapRequest, BootstrapResponse>,
        request: BootstrapRequest,
        result: ActivityResult?,
        callback: BootstrapCallback<BootstrapRequest, BootstrapResponse>
    ) {
        // The chain is not proceeded, so a missing grant ends the request here.
        callback.onError(
            request,
            BootstrapPermissionException(request)
        )
    }
    override fun handleSuccess(
        chain: BootstrapChain<BootstrapRequest, BootstrapResponse>,
        request: BootstrapRequest,
        input: Intent,
        callback: BootstrapCallback<BootstrapRequest, BootstrapResponse>
    ) {
        // Success carries an empty response and also stops the chain at this interceptor.
        callback.onSuccess(this, request, BootstrapResponse())
    }
    override fun buildInput(
        appCompatActivity: AppCompatActivity,
        request: BootstrapRequest
    ): Intent {
        // The detail screen is built for exactly one permission, ACCESS_BACKGROUND_LOCATION.
        val intent = appCompatActivity.createPermissionDetailIntent(
            arrayListOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        )
        return DisplayUtil.continueIntent(appCompatActivity,intent)
    }
    override fun launch(
        input: Intent,
        activityResultLauncher: ActivityResultLauncher<Intent>
    ) {
        activityResultLauncher.launch(input)
    }
}

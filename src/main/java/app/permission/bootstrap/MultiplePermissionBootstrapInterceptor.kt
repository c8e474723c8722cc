/*
 * Requests a set of runtime permissions, named by the string array stored under
 * "multiple_permissions" in a bootstrap request, as one step of a bootstrap chain. It overrides
 * hooks of the base result interceptor: accepts picks requests carrying that extra, buildInput and
 * launch start the system permission request, and checkConditions judges the outcome. The
 * rationale flag is captured in intercept and read later in handleException, so both must run on
 * the same instance for one request. Success ends the step with an empty response, while failure
 * either errors out or lets the chain continue.
 */
package app.permission.bootstrap

import android.content.pm.PackageManager
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.oplus.cardigitalkey.dkf.activity.bootstrap.ActivityResultInterceptor
import com.oplus.cardigitalkey.dkf.activity.bootstrap.BootstrapCallback
import com.oplus.cardigitalkey.dkf.activity.bootstrap.BootstrapChain
import com.oplus.cardigitalkey.dkf.activity.bootstrap.BootstrapExceptions.BootstrapException
import com.oplus.cardigitalkey.dkf.activity.bootstrap.BootstrapRequest
import com.oplus.cardigitalkey.dkf.activity.bootstrap.BootstrapResponse
import com.oplus.cardigitalkey.utils.Logger2

class MultiplePermissionBootstrapInterceptor :
    ActivityResultInterceptor<Array<String>, Map<String, Boolean>>(ActivityResultContracts.RequestMultiplePermissions()) {

    companion object {
        private const val TAG = "-BootstrapActivity-"
    }

    /**
     * Set on every intercept call, before the base class runs, and read only by handleException
     * for that same request.
     */
    private var rationaleRequired = false

    private fun getPermissions(request: BootstrapRequest): Array<String>? {
        return request.getStringArray("multiple_permissions")
    }

    /**
     * True only if at least one listed permission is currently denied and the system would show a
     * rationale for it; a missing array yields false.
     */
    private fun needsRationale(request: BootstrapRequest): Boolean {
        return getPermissions(request)?.any {
            PackageManager.PERMISSION_DENIED == ContextCompat.checkSelfPermission(
                activity,
                it
            ) && ActivityCompat.shouldShowRequestPermissionRationale(activity, it)
        } ?: false
    }

    override fun intercept(
        chain: BootstrapChain<BootstrapRequest, BootstrapResponse>,
        request: BootstrapRequest,
        callback: BootstrapCallback<BootstrapRequest, BootstrapResponse>
    ) {
        // Captured before delegating, so the state from before any permission dialog is kept.
        rationaleRequired = needsRationale(request)
        super.intercept(chain, request, callback)
    }

    override fun accepts(request: BootstrapRequest): Boolean {
        return request.hasExtra("multiple_permissions")
    }

    override fun checkConditions(
        appCompatActivity: AppCompatActivity,
        request: BootstrapRequest,
        input: Array<String>,
        result: Map<String, Boolean>?
    ): Boolean {
        // With no launch result or an empty result map, the current grants are checked, and
        // otherwise every requested permission must have been granted.
        return if (result == null) {
            input.all {
                ContextCompat.checkSelfPermission(
                    appCompatActivity,
                    it
                ) == PackageManager.PERMISSION_GRANTED
            }
        } else if (result.isEmpty()) {
            input.all {
                ContextCompat.checkSelfPermission(
                    appCompatActivity,
                    it
                ) == PackageManager.PERMISSION_GRANTED
            }
        } else {
            // For example, {CAMERA=true, RECORD_AUDIO=false} returns false, so the step is treated
            // as failed.
            result.all { it.value }
        }
    }

    override fun handleException(
        chain: BootstrapChain<BootstrapRequest, BootstrapResponse>,
        request: BootstrapRequest, result: Map<String, Boolean>?,
        callback: BootstrapCallback<BootstrapRequest, BootstrapResponse>
    ) {
        Logger2.debug(TAG, "handleException: $rationaleRequired")
        // Errors out if a rationale was expected before launch or is expected now, e.g. when the
        // user has just denied a permission.
        if (rationaleRequired || needsRationale(request)) {
            callback.onError(
                request,
                BootstrapException(request)
            )
        } else {
            // Otherwise the failed step is passed over and the rest of the chain still runs.
            chain.proceed(request, callback)
        }
        Logger2.debug(TAG, "launch: $result")
    }

    override fun handleSuccess(
        chain: BootstrapChain<BootstrapRequest, BootstrapResponse>,
        request: BootstrapRequest, input: Array<String>,
        callback: BootstrapCallback<BootstrapRequest, BootstrapResponse>
    ) {
        // The chain is not proceeded here; the callback receives this interceptor and an empty
        // response.
        callback.onSuccess(this, request, BootstrapResponse())
        Logger2.debug(TAG, "launch: ${input.contentToString()}")
    }

    override fun buildInput(
        appCompatActivity: AppCompatActivity,
        request: BootstrapRequest
    ): Array<String>? {
        // Null when the request has no "multiple_permissions" array.
        return getPermissions(request)
    }

    override fun launch(
        input: Array<String>,
        activityResultLauncher: ActivityResultLauncher<Array<String>>
    ) {
        Logger2.debug(TAG, "launch: ${input.contentToString()}")
        activityResultLauncher.launch(input)
    }
}

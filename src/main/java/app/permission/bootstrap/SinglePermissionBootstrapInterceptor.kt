/*
 * Requests the single runtime permission named by a request's "permission" extra through
 * RequestPermission. Before delegating to the base intercept, it stores in rationaleRequired
 * whether the permission is denied while a rationale should be shown. checkConditions trusts the
 * launcher's Boolean result when there is one and otherwise checks the current grant. Success ends
 * with an empty response, and failure always ends with a BootstrapException. Neither outcome
 * proceeds the chain.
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

class SinglePermissionBootstrapInterceptor :
    ActivityResultInterceptor<String, Boolean>(ActivityResultContracts.RequestPermission()) {

    /**
     * Overwritten on each intercept call with the rationale state taken before the base intercept
     * runs.
     */
    private var rationaleRequired = false

    private fun getPermission(request: BootstrapRequest): String? {
        return request.getString("permission")
    }

    private fun needsRationale(request: BootstrapRequest): Boolean {
        // A request without the extra never counts as needing a rationale.
        val permission = getPermission(request) ?: return false
        // Both conditions must hold: the permission is currently denied, and the system says a
        // rationale should be shown.
        return PackageManager.PERMISSION_DENIED == ContextCompat.checkSelfPermission(
            activity,
            permission
        ) && ActivityCompat.shouldShowRequestPermissionRationale(
            activity,
            permission
        )
    }

    override fun intercept(
        chain: BootstrapChain<BootstrapRequest, BootstrapResponse>,
        request: BootstrapRequest,
        callback: BootstrapCallback<BootstrapRequest, BootstrapResponse>
    ) {
        // Recorded before super.intercept so it reflects the state before any permission dialog is
        // shown.
        rationaleRequired = needsRationale(request)
        super.intercept(chain, request, callback)
    }

    override fun accepts(request: BootstrapRequest): Boolean {
        return request.hasExtra("permission")
    }

     override fun checkConditions(
        appCompatActivity: AppCompatActivity,
        request: BootstrapRequest,
        input: String,
        result: Boolean?
    ): Boolean {
        // The launcher's answer decides when present; null falls back to the current grant state
        // of the input permission.
        return if (result != null) {
            result
        } else {
            ContextCompat.checkSelfPermission(
                appCompatActivity,
                input
            ) == PackageManager.PERMISSION_GRANTED
        }
    }

    override fun handleException(
        chain: BootstrapChain<BootstrapRequest, BootstrapResponse>,
        request: BootstrapRequest, result: Boolean?,
        callback: BootstrapCallback<BootstrapRequest, BootstrapResponse>
    ) {
        // Every failure ends the request here, with no attempt to proceed the chain.
        callback.onError(
            request,
            BootstrapException(request)
        )
    }

    override fun handleSuccess(
        chain: BootstrapChain<BootstrapRequest, BootstrapResponse>,
        request: BootstrapRequest, input: String,
        callback: BootstrapCallback<BootstrapRequest, BootstrapResponse>
    ) {
        // A grant ends the request here with an empty response.
        callback.onSuccess(this, request, BootstrapResponse())
    }

    override fun buildInput(
        appCompatActivity: AppCompatActivity,
        request: BootstrapRequest
    ): String? {
        // Null when the request has no "permission" extra.
        return getPermission(request)
    }

    override fun launch(
        input: String,
        activityResultLauncher: ActivityResultLauncher<String>
    ) {
        activityResultLauncher.launch(input)
    }
}

/*
 * Handles requests that carry a "permission" string or a "multiple_permissions" array by opening
 * one permission detail screen for all of them through StartActivityForResult. The activity result
 * is ignored. After return, checkConditions rereads both extras and checks the current grants: a
 * granted single permission alone is enough, and otherwise every entry of the array must be
 * granted. A pass ends the request with an empty success response, a fail with a
 * BootstrapPermissionException, and neither outcome proceeds the chain.
 */
package app.permission.bootstrap

import android.content.Intent
import android.content.pm.PackageManager
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.oplus.cardigitalkey.dkf.activity.bootstrap.ActivityResultInterceptor
import com.oplus.cardigitalkey.dkf.activity.bootstrap.BootstrapCallback
import com.oplus.cardigitalkey.dkf.activity.bootstrap.BootstrapChain
import com.oplus.cardigitalkey.dkf.activity.bootstrap.BootstrapExceptions.BootstrapPermissionException
import com.oplus.cardigitalkey.dkf.activity.bootstrap.BootstrapRequest
import com.oplus.cardigitalkey.dkf.activity.bootstrap.BootstrapResponse
import com.oplus.cardigitalkey.utils.Logger2
import com.oplus.cardigitalkey.utils.createPermissionDetailIntent

class PermissionSettingBootstrapInterceptor :
    ActivityResultInterceptor<Intent, ActivityResult>(ActivityResultContracts.StartActivityForResult()) {

    companion object {
        private const val TAG = "PermissionSettingBootstrapInterceptor"
    }


    override fun accepts(request: BootstrapRequest): Boolean {
        // Either extra alone is enough for this interceptor to take the request.
        return request.hasExtra("permission") || request.hasExtra(
            "multiple_permissions"
        )
    }

    override fun checkConditions(
        appCompatActivity: AppCompatActivity,
        request: BootstrapRequest,
        input: Intent,
        result: ActivityResult?
    ): Boolean {
        val permission = request.getString("permission")
        val multiplePermissions = request.getStringArray("multiple_permissions")
        Logger2.debug(TAG, "checkConditions: $permission ${multiplePermissions.contentToString()}")
        // A granted single permission wins outright, so permission granted plus array [A denied]
        // still returns true.
        return if (permission != null && ContextCompat.checkSelfPermission(
                appCompatActivity,
                permission
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            true
        } else if (multiplePermissions != null) {
            multiplePermissions.all {
                ContextCompat.checkSelfPermission(
                    appCompatActivity,
                    it
                ) == PackageManager.PERMISSION_GRANTED
            }
        } else {
            // Neither extra present, or the single permission is denied and there is no array.
            false
        }
    }

    override fun handleException(
        chain: BootstrapChain<BootstrapRequest, BootstrapResponse>,
        request: BootstrapRequest, result: ActivityResult?,
        callback: BootstrapCallback<BootstrapRequest, BootstrapResponse>
    ) {
        // A failed check ends the request with a permission error; the chain is not proceeded.
        callback.onError(
            request,
            BootstrapPermissionException(request)
        )
    }

    override fun handleSuccess(
        chain: BootstrapChain<BootstrapRequest, BootstrapResponse>,
        request: BootstrapRequest, input: Intent,
        callback: BootstrapCallback<BootstrapRequest, BootstrapResponse>
    ) {
        // Success ends the request here with an empty response.
        callback.onSuccess(this, request, BootstrapResponse())
    }

    override fun buildInput(
        appCompatActivity: AppCompatActivity,
        request: BootstrapRequest
    ): Intent {
        // The single permission comes first, then the array entries in order; duplicates are kept
        // as they are.
        val permissions = arrayListOf<String>()

        request.getString("permission")?.let {
            permissions.add(it)
        }
        request.getStringArray("multiple_permissions")?.let {
            permissions.addAll(it)
        }

        return appCompatActivity.createPermissionDetailIntent(permissions)
    }

    override fun launch(
        input: Intent,
        activityResultLauncher: ActivityResultLauncher<Intent>
    ) {
        Logger2.debug(TAG, "launch")
        activityResultLauncher.launch(input)
    }
}

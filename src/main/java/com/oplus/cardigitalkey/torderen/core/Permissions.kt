package com.oplus.cardigitalkey.torderen.core

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import app.prefs.SharedPreferenceUtils
import com.oplus.cardigitalkey.dkf.activity.BootstrapActivity
import com.oplus.cardigitalkey.dkf.activity.StatementActivityLifecycleCallbacks
import com.oplus.cardigitalkey.dkf.activity.bootstrap.BootstrapCallback
import com.oplus.cardigitalkey.dkf.activity.bootstrap.BootstrapInterceptor2
import com.oplus.cardigitalkey.dkf.activity.bootstrap.BootstrapRequest
import com.oplus.cardigitalkey.dkf.activity.bootstrap.BootstrapResponse
import com.oplus.cardigitalkey.dkf.key.DigitalKeyUtil
import com.oplus.cardigitalkey.dkf.storage2.TorderenDkDatabean
import com.oplus.cardigitalkey.torderen.ble.BleKeyUtils
import com.oplus.cardigitalkey.torderen.task.ApiException
import com.oplus.cardigitalkey.utils.ByteUtils
import com.oplus.cardigitalkey.utils.Logger2
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.minutes

/**
 * The `mutex` object serializes the permission requests in this file.
 * By locking on this object, it ensures that only one coroutine can execute the locked block at a time.
 *
 */
private val mutex = Mutex()

/**
 * Checks whether the Bluetooth permissions have been granted in the given context.
 *
 * This function verifies if the necessary Bluetooth permissions have been granted to the application
 * within its current context. It checks for the presence of three specific permissions:
 *   - BLUETOOTH_CONNECT
 *   - BLUETOOTH_SCAN
 *   - BLUETOOTH_PRIVILEGED
 *
 * @param context The context in which the permission checks are performed.
 * @return Returns `true` if all required Bluetooth permissions are granted; otherwise, returns `false`.
 */
fun hasBluetoothPermissions(context: Context): Boolean {
    // All three permissions must be granted for true. Keep this list in step with the one
    // requested in requestBluetoothPermissions.
    return context.hasPermissions(
        Manifest.permission.BLUETOOTH_CONNECT,
        Manifest.permission.BLUETOOTH_SCAN,
        "android.permission.BLUETOOTH_PRIVILEGED"
    )
}

/**
 * Checks whether the specified permissions have been granted to the application.
 *
 * This function iterates through the provided list of permissions and verifies if each one has been granted.
 * If all permissions are granted, the function returns true; otherwise, it returns false immediately upon
 * encountering a permission that has not been granted.
 *
 * @param permissions A variable number of permission strings to be verified. Each string represents a permission.
 *                    Example: Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT
 * @return Boolean True if all specified permissions have been granted; false otherwise.
 */
fun Context.hasPermissions(vararg permissions: String): Boolean {
    // An empty argument list grants nothing to check, so the result is true.
    permissions.forEach {
        if (ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED) {
            return false
        }
    }
    return true
}

/**
 * Creates a new instance of `BootstrapCallback` tailored for handling request-related events.
 * This callback is used to manage the success or failure of a request and provides appropriate handling
 * based on the outcome. Upon success, it resumes the coroutine; upon failure, it resumes the coroutine
 * with an exception containing the provided error code and message.
 *
 * @param continuation The coroutine continuation used to either resume with a result or throw an exception.
 * @param code An integer representing the error code to be used in case of a failure.
 * @param message A string description of the error, passed to the exception on failure.
 * @return A new instance of `BootstrapCallback` configured to handle specific request-related logic.
 */
fun newRequestCallback(
    continuation: CancellableContinuation<Unit>,
    code: Int,
    message: String
): BootstrapCallback<BootstrapRequest, BootstrapResponse> {

    return buildRequestCallback(continuation, code, message)
}

/**
 * Creates and returns a `BootstrapCallback` instance tailored for handling specific request-related events.
 * This callback resumes its corresponding coroutine based on the success or failure of the request,
 * and resumes it with an exception carrying the provided error code and message on failure.
 *
 * @param continuation A CancellableContinuation instance that handles the coroutine's continuation,
 *                     either resuming it or throwing an exception upon completion.
 * @param code         An integer representing the error code associated with the request's failure.
 * @param message      A string describing the error message tied to the request's failure.
 * @return             A `BootstrapCallback` instance configured for `BootstrapRequest` and `BootstrapResponse`,
 *                     handling success and failure cases appropriately.
 */
private fun buildRequestCallback(
    continuation: CancellableContinuation<Unit>,
    code: Int,
    message: String
): BootstrapCallback<BootstrapRequest, BootstrapResponse> {
    // Ensures the continuation is resumed at most once, whichever of onSuccess or onFailure comes
    // first. A second resume of a CancellableContinuation throws IllegalStateException.
    val flag = MutableStateFlow(false)
    return object : BootstrapCallback<BootstrapRequest, BootstrapResponse> {
        override fun onError(request: BootstrapRequest, error: Throwable) {
            // compareAndSet is atomic, so concurrent or repeated callbacks after the first are
            // ignored.
            if (flag.compareAndSet(false, true)) {
                continuation.resumeWithException(ApiException(code, message, error))
            }
        }

        override fun onSuccess(
            interceptor: BootstrapInterceptor2<BootstrapRequest, BootstrapResponse>,
            request: BootstrapRequest,
            response: BootstrapResponse
        ) {
            if (flag.compareAndSet(false, true)) continuation.resume(Unit)
        }
    }
}

/**
 * Executes a User Authorization (UA) task with a specified time interval based on the configuration
 * of the digital key time level and the last execution time.
 *
 * @param context The Android context used to access shared preferences.
 * @param databean The TorderenDkDatabean containing information such as key ID and OEM data to determine
 *                 the interval level for executing the task.
 * The task is skipped when the level is negative or the minimum execution interval has not yet passed.
 */
suspend fun executeUa(context: Context, databean: TorderenDkDatabean) {
    // A negative level means UA is never run for this key.
    val level = DigitalKeyUtil.getTimeLevel(ByteUtils.hexToBytes(databean.oemData))
    if (level < 0) return

    // Minimum gap between runs. For example, level 2 needs 3 minutes since the last run. Level 0
    // and any level above 3 map to zero, so UA runs on every call.
    val intervalTime = when (level) {
        0 -> 0.minutes
        1 -> 1.minutes
        2 -> 3.minutes
        3 -> 5.minutes
        else -> 0.minutes
    }
    // The timestamp is stored per key id, so each key has its own interval.
    val lastExecutionTimeKey = "last_execution_time-${databean.keyId}"
    // With no stored value the default 0 makes the difference the whole epoch time, so the first
    // call always runs UA.
    var lastExecutionTime = SharedPreferenceUtils.getLong(
        context,
        "sp_name_torderen_ua", lastExecutionTimeKey, 0L
    )
    // If the clock moved backwards the difference is negative and below every interval, so UA is
    // skipped until the clock passes the stored time.
    val diffTime = (System.currentTimeMillis() - lastExecutionTime).milliseconds
    Logger2.debug(
        "Permissions", "executeUa, intervalTime = $intervalTime, duration = $diffTime"
    )
    if (diffTime < intervalTime) return
    // If authorization fails or the coroutine is cancelled, this throws and no timestamp is
    // written, so the next call retries.
    suspendExecuteUa(context)
    // Taken after UA completes, so the interval counts from when the user finished, not from when
    // it started.
    lastExecutionTime = System.currentTimeMillis()
    SharedPreferenceUtils.putLong(
        context, "sp_name_torderen_ua", lastExecutionTimeKey,
        lastExecutionTime
    )
}

/**
 * Checks for the necessary location permissions and requests them if they have not been granted.
 *
 * This method ensures that the application has the required background location permissions
 * and uses a suspendable coroutine to handle the asynchronous permission request process.
 * If the location permissions are already granted, no further action is taken and the method
 * ends execution.
 *
 * @param context The context within which the permission check and request are performed.
 */
suspend fun locationPermission(context: Context) {
    // The check runs inside the lock, so a caller that waited sees the grant obtained by the one
    // before it and opens no second request. The Mutex is not reentrant, so calling
    // requestPermissions or this function while holding it would suspend forever.
    mutex.withLock {
        if (!context.hasPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
            suspendLocationPermission(context)
        }
    }
}

/**
 * Handle permission of TORDEREN
 */
suspend fun requestAllPermissions(context: Context, torderenDkDatabean: TorderenDkDatabean) {
// Acquire BLE permission first
    requestBluetoothPermissions(context)
// Return directly if this key does not need the location permission.
    if (BleKeyUtils.isMacKey(torderenDkDatabean)) return
// Requires LOCATION Permission
    locationPermission(context)
}

/**
 * Requests the given permissions unless all of them are already granted.
 */
suspend fun requestPermissions(context: Context, permissions: Array<String>) {
    // Shares the same lock as locationPermission, so only one permission screen is requested at a
    // time.
    mutex.withLock {
        if (!context.hasPermissions(*permissions)) {
            // A copy is passed so later changes to the caller's array do not affect the request.
            suspendRequestPermissions(context, permissions.copyOf())
        }
    }
}

suspend fun requestBluetoothPermissions(context: Context) {
    requestPermissions(
        context, arrayOf(
            Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.BLUETOOTH_SCAN,
            "android.permission.BLUETOOTH_PRIVILEGED"
        )
    )
}

/**
 * Suspends the coroutine to execute the user authorization process (UA).
 * Launches the authorization activity and waits for the user to complete the authorization.
 * If the coroutine is cancelled during this period, the authorization activity is finished.
 *
 * @param context The context used to launch the authorization activity and manage activity lifecycle.
 * @return Unit indicating the completion of the suspension.
 */
private suspend fun suspendExecuteUa(context: Context) {
    return suspendCancellableCoroutine { continuation ->
        BootstrapActivity.launchAuthorization(
            context,
            newRequestCallback(
                continuation,
                30005,
                "User authorization failed"
            )
        )

        // Cancelling the wait closes any open BootstrapActivity, so the authorization screen does
        // not outlive its caller.
        continuation.invokeOnCancellation {
            StatementActivityLifecycleCallbacks.getInstance().finishActivities(0) {
                it is BootstrapActivity
            }
        }
    }
}

/**
 * Suspends the coroutine and requests location permissions from the user. Utilizes a callback mechanism
 * to handle the success or failure of the permission request.
 *
 * @param context The context used to launch the location request activity.
 * @return Unit indicating the coroutine has been suspended until the callback is triggered.
 */
private suspend fun suspendLocationPermission(context: Context) {
    // Uses the same error code 20021 as suspendRequestPermissions. Only the message tells the two
    // failures apart.
    return suspendCancellableCoroutine { continuation ->
        BootstrapActivity.launchLocationRequest(
            context,
            newRequestCallback(
                continuation,
                20021,
                "location permission request failed"
            )
        )
    }
}

/**
 * Suspends the coroutine to request user permissions and resumes upon completion or failure.
 * This method works by invoking the bootstrap activity's permission request with the provided permissions
 * and suspending the coroutine until the user resolves the request.
 *
 * @param context The context required to launch the permission request activity.
 * @param permissions An array of permission strings to be requested from the user.
 * @return A suspended coroutine that resumes with Unit upon successful completion or with an exception
 * if the permission request fails.
 */
private suspend fun suspendRequestPermissions(context: Context, permissions: Array<String>) {
    return suspendCancellableCoroutine { continuation ->
        BootstrapActivity.launchPermissionRequest(
            context,
            permissions.copyOf(),
            newRequestCallback(
                continuation,
                20021,
                "permission request failed"
            )
        )
    }
}

/**
 * Sets the last execution time of every key in shared preferences to the current time.
 */
fun resetExecutionTimes(context: Context) {
    // One timestamp is shared by every key, so all intervals restart together and UA is skipped
    // for each key until its interval has passed again.
    val currentTime = System.currentTimeMillis()
    // Only keys already stored in the file are updated. A key that never ran stays absent and
    // still runs on its next call.
    val all = SharedPreferenceUtils.getAll(context, "sp_name_torderen_ua")
    // No stored entries means there is nothing to reset.
    if (all != null) {
        for (key in all.keys) {
        // update the key's last execution time to the current time
            SharedPreferenceUtils.putLong(
                context,
            "sp_name_torderen_ua",
            key,
            currentTime
        )
        }
    }
}

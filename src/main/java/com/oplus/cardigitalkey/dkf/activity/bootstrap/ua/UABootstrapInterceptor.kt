/*
 * Gates any bootstrap request carrying the "ua" flag behind a system prompt that accepts weak
 * biometrics or the device credential. initialize must run first: it keeps the activity, observes
 * its lifecycle and builds the prompt, and without it intercept fails the request at once.
 * intercept starts authentication on a private single-thread scheduler and schedules release for
 * sixty seconds later. release also runs when the activity is destroyed. AuthCallback passes at
 * most one outcome per request to the chain callback, guarded by an atomic flag.
 */
package com.oplus.cardigitalkey.dkf.activity.bootstrap.ua

import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import android.os.CancellationSignal
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.oplus.cardigitalkey.R
import com.oplus.cardigitalkey.dkf.activity.bootstrap.BootstrapCallback
import com.oplus.cardigitalkey.dkf.activity.bootstrap.BootstrapChain
import com.oplus.cardigitalkey.dkf.activity.bootstrap.BootstrapExceptions
import com.oplus.cardigitalkey.dkf.activity.bootstrap.BootstrapInterceptor
import com.oplus.cardigitalkey.dkf.activity.bootstrap.BootstrapRequest
import com.oplus.cardigitalkey.dkf.activity.bootstrap.BootstrapResponse
import com.oplus.cardigitalkey.utils.BroadcastUtils
import com.oplus.cardigitalkey.utils.Logger2
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

class UABootstrapInterceptor : BootstrapInterceptor, LifecycleEventObserver {

    private var activity: AppCompatActivity? = null
    private var cancellationSignal: CancellationSignal? = null
    private var biometricPrompt: BiometricPrompt? = null
    private var timeoutFuture: ScheduledFuture<*>? = null
    private var authCallback: AuthCallback? = null
    /**
     * A single thread runs the prompt callbacks and the timeout task one after another, so those
     * never overlap; release shuts it down.
     */
    private val executor = Executors.newSingleThreadScheduledExecutor()

    override fun initialize(activity: AppCompatActivity) {
        Logger2.debug(TAG, "initialize UABootstrapInterceptor")
        this.activity = activity
        activity.lifecycle.addObserver(this)
        // Confirmation is off, so a passive biometric match finishes without an extra tap; the
        // prompt is titled with the app name.
        biometricPrompt = BiometricPrompt.Builder(activity.applicationContext)
            .setTitle(activity.getString(R.string.app_name))
            .setAllowedAuthenticators(AUTHENTICATIONS)
            .setConfirmationRequired(false)
            .build()
    }

    override fun intercept(
        chain: BootstrapChain<BootstrapRequest, BootstrapResponse>,
        request: BootstrapRequest,
        callback: BootstrapCallback<BootstrapRequest, BootstrapResponse>
    ) {
        val activity = this.activity
        val biometricPrompt = this.biometricPrompt
        // Both are null before initialize, and the prompt is also null after release, so a request
        // arriving after teardown fails here instead of opening a prompt.
        if (activity == null || biometricPrompt == null) {
            callback.onError(request, BootstrapExceptions.BootstrapUaException(request))
            return
        }
        Logger2.debug(TAG, "lifecycle currentState ${activity.lifecycle.currentState}")
        BroadcastUtils.register(activity.applicationContext)

        val cancellationSignal = CancellationSignal()
        val authCallback = AuthCallback(this, request, callback)
        biometricPrompt.authenticate(cancellationSignal, executor, authCallback)
        // These are stored so release can reach the live attempt; each intercept overwrites the
        // previous attempt's references.
        this.authCallback = authCallback
        this.cancellationSignal = cancellationSignal
        // Give up on the prompt after a minute
        timeoutFuture = executor.schedule(Runnable { release() }, 60, TimeUnit.SECONDS)
    }

    override fun accepts(request: BootstrapRequest): Boolean =
        request.checkFlag("ua")

    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        if (event == Lifecycle.Event.ON_DESTROY) {
            release()
        }
    }

    /**
     * The pending callback gets its error first, before its reference is dropped. cancel(false)
     * does not interrupt a task that is already running, which matters when release itself is
     * running as the timeout task.
     */
    private fun release() {
        authCallback?.onAuthenticationError(BiometricPrompt.BIOMETRIC_ERROR_CANCELED, "released")
        authCallback = null
        cancellationSignal?.cancel()
        cancellationSignal = null
        biometricPrompt = null

        timeoutFuture?.cancel(false)
        timeoutFuture = null
        executor.shutdown()
    }

    private class AuthCallback(
        private var interceptor: UABootstrapInterceptor?,
        private val request: BootstrapRequest,
        private var callback: BootstrapCallback<BootstrapRequest, BootstrapResponse>?
    ) : BiometricPrompt.AuthenticationCallback() {
        /**
         * Set by whichever terminal callback arrives first. Later calls, such as the system's own
         * cancel error after release has already reported one, are ignored.
         */
        private val completed = AtomicBoolean(false)

        override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
            super.onAuthenticationError(errorCode, errString)
            Logger2.debug(TAG, "onAuthenticationError: $errorCode, $errString")

            if (completed.compareAndSet(false, true)) {
                // Every error code, including a user cancel, a lockout or the synthetic cancel
                // from release, maps to the same exception.
                callback?.onError(request, BootstrapExceptions.BootstrapUaException(request))
                // Clearing both references means this callback holds nothing further once it has
                // reported.
                interceptor = null
                callback = null
            }
        }

        /**
         * A failed attempt or a help message does not end the request; the prompt stays open for
         * another try.
         */
        override fun onAuthenticationFailed() {
            super.onAuthenticationFailed()
            Logger2.debug(TAG, "onAuthenticationFailed")
        }

        override fun onAuthenticationHelp(helpCode: Int, helpString: CharSequence) {
            super.onAuthenticationHelp(helpCode, helpString)
            Logger2.debug(TAG, "onAuthenticationHelp: $helpCode, $helpString")
        }

        override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
            super.onAuthenticationSucceeded(result)
            if (completed.compareAndSet(false, true)) {
                val interceptor = interceptor
                if (interceptor != null) {
                    // Cancelling the timeout stops release from running later, which would
                    // otherwise shut the executor down and clear the prompt after a success.
                    interceptor.timeoutFuture?.cancel(false)
                    // The interceptor itself is handed back as the source of the response, and the
                    // response carries no data.
                    callback?.onSuccess(interceptor, request, BootstrapResponse())
                }
                this.interceptor = null
                callback = null
            }
        }
    }

    private companion object {
        const val TAG: String = "-BootstrapActivity-"
        /**
         * The bitwise or lets the prompt offer either a weak biometric or the screen-lock
         * credential.
         */
        const val AUTHENTICATIONS: Int =
            BiometricManager.Authenticators.DEVICE_CREDENTIAL or BiometricManager.Authenticators.BIOMETRIC_WEAK
    }
}

/*
 * Shows a confirmation dialog for ua requests when the device reports that authentication cannot
 * succeed, then either passes the request down the chain or fails it. initialize stores the
 * activity and its BiometricManager and registers for lifecycle events. accepts uses the manager
 * to decide whether the dialog is needed, and intercept builds and shows it. Every dialog outcome
 * goes to one of four private handlers that share a per-dialog AtomicBoolean, so only the first of
 * positive, negative, cancel or dismiss takes effect. Pause or destroy drops the activity and
 * manager and closes any open dialog, so initialize must run again before intercept can show
 * anything.
 */
package com.oplus.cardigitalkey.dkf.activity.bootstrap.ua

import android.app.Dialog
import android.content.DialogInterface
import android.hardware.biometrics.BiometricManager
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
import dialog.AlertDialogBuilder
import java.util.concurrent.atomic.AtomicBoolean

class COUIUaAlertDialogBootstrapInterceptor : BootstrapInterceptor, LifecycleEventObserver {

    /**
     * Set by initialize and cleared on pause or destroy; intercept uses it as the dialog's
     * context.
     */
    private var activity: AppCompatActivity? = null
    private var biometricManager: BiometricManager? = null
    /**
     * The most recently shown dialog, kept so a later intercept or a pause can close it.
     */
    private var dialog: Dialog? = null

    override fun initialize(activity: AppCompatActivity) {
        this.activity = activity
        this.biometricManager = activity.getSystemService(BiometricManager::class.java)
        activity.lifecycle.addObserver(this)
    }

    override fun intercept(
        chain: BootstrapChain<BootstrapRequest, BootstrapResponse>,
        request: BootstrapRequest,
        callback: BootstrapCallback<BootstrapRequest, BootstrapResponse>
    ) {
        val context = activity
        // Before initialize, or after pause or destroy, there is no context, so the request fails
        // without showing a dialog.
        if (context == null) {
            callback.onError(request, BootstrapExceptions.BootstrapUaException(request))
            return
        }
        // Closes a dialog still showing from an earlier request, so only one is on screen. Its
        // dismiss listener then reports that earlier request's error if it had no outcome yet.
        dismissDialog()
        // Only the first dialog outcome is reported
        val completed = AtomicBoolean(false)
        dialog = AlertDialogBuilder(context).apply {
            setTitle(R.string.ua_settings_dialog_title)
            // If the dialog dismisses after a button press, this listener still fires. For
            // example, after positive, completed is already true, so no error is sent.
            setOnDismissListener { dismissWithError(completed, callback, request, it) }
            setOnCancelListener { cancelWithError(completed, callback, request, it) }
            setNegativeButton(R.string.ua_settings_dialog_negative_button) { di, _ ->
                negativeWithError(completed, callback, request, di)
            }
            setPositiveButton(R.string.ua_settings_dialog_positive_button) { di, _ ->
                positiveProceed(completed, chain, request, callback, di)
            }
        }.show()
    }

    /**
     * The dialog is needed only for ua requests where authentication cannot succeed right now.
     * Before initialize sets a BiometricManager, any ua request is accepted.
     */
    override fun accepts(request: BootstrapRequest): Boolean {
        // Without the ua flag the result is false whether or not a manager exists. With the flag,
        // a canAuthenticate result of BIOMETRIC_SUCCESS yields false and the dialog is skipped.
        return request.checkFlag("ua") &&
            ((biometricManager ?: return true).canAuthenticate(AUTHENTICATIONS) != BiometricManager.BIOMETRIC_SUCCESS)
    }

    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        // Pause clears the activity as well as destroy. Until initialize runs again, intercept fails
        // at once and accepts treats every ua request as needing the dialog.
        if (event == Lifecycle.Event.ON_DESTROY || event == Lifecycle.Event.ON_PAUSE) {
            activity = null
            biometricManager = null
            dismissDialog()
        }
    }

    private fun dismissDialog() {
        // Only a dialog that is showing is dismissed and forgotten; a reference to one that is
        // already closed stays in place.
        if (dialog?.isShowing == true) {
            dialog?.dismiss()
            dialog = null
        }
    }

    /**
     * Continues the chain with the same request and callback, so the next interceptor's result
     * reaches the caller directly.
     */
    private fun positiveProceed(
        completed: AtomicBoolean,
        chain: BootstrapChain<BootstrapRequest, BootstrapResponse>,
        request: BootstrapRequest,
        callback: BootstrapCallback<BootstrapRequest, BootstrapResponse>,
        dialog: DialogInterface
    ) {
        if (completed.compareAndSet(false, true)) {
            chain.proceed(request, callback)
        }
    }

    /**
     * Negative, cancel and dismiss all fail the request with the same BootstrapUaException. Each
     * acts only if no other outcome was recorded first.
     */
    private fun negativeWithError(
        completed: AtomicBoolean,
        callback: BootstrapCallback<BootstrapRequest, BootstrapResponse>,
        request: BootstrapRequest,
        dialog: DialogInterface
    ) {
        if (completed.compareAndSet(false, true)) {
            callback.onError(request, BootstrapExceptions.BootstrapUaException(request))
        }
    }

    private fun cancelWithError(
        completed: AtomicBoolean,
        callback: BootstrapCallback<BootstrapRequest, BootstrapResponse>,
        request: BootstrapRequest,
        dialog: DialogInterface
    ) {
        if (completed.compareAndSet(false, true)) {
            callback.onError(request, BootstrapExceptions.BootstrapUaException(request))
        }
    }

    private fun dismissWithError(
        completed: AtomicBoolean,
        callback: BootstrapCallback<BootstrapRequest, BootstrapResponse>,
        request: BootstrapRequest,
        dialog: DialogInterface
    ) {
        if (completed.compareAndSet(false, true)) {
            callback.onError(request, BootstrapExceptions.BootstrapUaException(request))
        }
    }

    private companion object {
        /**
         * Authenticator mask passed to canAuthenticate in accepts.
         */
        const val AUTHENTICATIONS: Int = 33023
    }
}

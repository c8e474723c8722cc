/*
 * Base interceptor that holds a bootstrap request behind a two-button dialog. initialize must run
 * first: it stores the activity and registers for its lifecycle events. intercept then shows a
 * dialog whose four listeners share one AtomicBoolean, so only the first outcome acts. The
 * positive handler proceeds down the chain, the negative handler takes fallbackRequest, and cancel
 * or dismiss rejects the request. Pausing or destroying the activity dismisses the dialog.
 * Subclasses change the outcomes by overriding the three protected methods.
 */
package com.oplus.cardigitalkey.dkf.activity.bootstrap

import android.app.Dialog
import android.content.DialogInterface
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import dialog.AlertDialogBuilder
import java.util.concurrent.atomic.AtomicBoolean

abstract class AbstractDialogBootstrapInterceptor(
    @StringRes private val titleResId: Int,
    @StringRes private val messageResId: Int,
    @StringRes private val positiveResId: Int,
    @StringRes private val negativeResId: Int
) : BootstrapInterceptor, LifecycleEventObserver {

    /**
     * Stays null until initialize runs. While it is null, intercept reports an error instead of
     * showing a dialog.
     */
    private var activity: AppCompatActivity? = null
    /**
     * The dialog most recently shown by intercept; dismissDialog clears it.
     */
    private var dialog: Dialog? = null

    /**
     * All four handlers flip the mark with compareAndSet(false, true), so only the first to run
     * triggers an outcome. For example, if the positive handler runs first and a dismiss follows,
     * the request proceeds once and the later dismiss finds the mark already true and does
     * nothing.
     */
    companion object {
        private fun onCancel(
            mark: AtomicBoolean,
            interceptor: AbstractDialogBootstrapInterceptor,
            chain: BootstrapChain<BootstrapRequest, BootstrapResponse>,
            request: BootstrapRequest,
            callback: BootstrapCallback<BootstrapRequest, BootstrapResponse>,
            dialog: DialogInterface
        ) {
            if (mark.compareAndSet(false, true)) {
                interceptor.rejectRequest(chain, request, callback)
            }
        }

        private fun onDismiss(
            mark: AtomicBoolean,
            interceptor: AbstractDialogBootstrapInterceptor,
            chain: BootstrapChain<BootstrapRequest, BootstrapResponse>,
            request: BootstrapRequest,
            callback: BootstrapCallback<BootstrapRequest, BootstrapResponse>,
            dialog: DialogInterface
        ) {
            // A dismiss that comes after a decided button does nothing here. A dismiss with no
            // earlier decision, such as one from dismissDialog on pause, rejects the request.
            if (mark.compareAndSet(false, true)) {
                interceptor.rejectRequest(chain, request, callback)
            }
        }

        private fun onPositive(
            mark: AtomicBoolean,
            interceptor: AbstractDialogBootstrapInterceptor,
            chain: BootstrapChain<BootstrapRequest, BootstrapResponse>,
            request: BootstrapRequest,
            callback: BootstrapCallback<BootstrapRequest, BootstrapResponse>,
            dialog: DialogInterface, which: Int
        ) {
            // The positive choice is the only path that continues the chain.
            if (mark.compareAndSet(false, true)) {
                interceptor.proceedRequest(chain, request, callback)
            }
        }

        private fun onNegative(
            mark: AtomicBoolean,
            interceptor: AbstractDialogBootstrapInterceptor,
            chain: BootstrapChain<BootstrapRequest, BootstrapResponse>,
            request: BootstrapRequest,
            callback: BootstrapCallback<BootstrapRequest, BootstrapResponse>,
            dialog: DialogInterface, which: Int
        ) {
            // The negative choice goes through fallbackRequest, which by default rejects in the
            // same way as cancel.
            if (mark.compareAndSet(false, true)) {
                interceptor.fallbackRequest(chain, request, callback)
            }
        }
    }

    private fun createDialog(
        activity: AppCompatActivity,
        chain: BootstrapChain<BootstrapRequest, BootstrapResponse>,
        request: BootstrapRequest,
        callback: BootstrapCallback<BootstrapRequest, BootstrapResponse>
    ): Dialog {
        // A fresh mark for each dialog keeps one request's outcome separate from the next
        // request's.
        val onceMark = AtomicBoolean(false)
        return AlertDialogBuilder(activity).d(false)
            .setOnCancelListener { onCancel(onceMark, this, chain, request, callback, it) }
            .setOnDismissListener { onDismiss(onceMark, this, chain, request, callback, it) }
            .o(titleResId)
            .g(messageResId)
            .m(positiveResId) { dialog, which ->
                onPositive(
                    onceMark,
                    this,
                    chain,
                    request,
                    callback,
                    dialog,
                    which
                )
            }
            .i(negativeResId) { dialog, which ->
                onNegative(
                    onceMark,
                    this,
                    chain,
                    request,
                    callback,
                    dialog,
                    which
                )
            }
            .a()
    }

    /**
     * Accepts every request; any filtering must come from a subclass override.
     */
    override fun accepts(request: BootstrapRequest): Boolean {
        return true
    }

    private fun dismissDialog() {
        if (dialog?.isShowing == true) {
            dialog?.dismiss()
        }

        // Cleared even when the dialog was not showing, so a later pause or destroy finds nothing
        // to dismiss.
        dialog = null
    }

    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        // Dismisses on ON_PAUSE as well as ON_DESTROY, so the dialog never stays up behind a
        // paused activity.
        if (event == Lifecycle.Event.ON_DESTROY || event == Lifecycle.Event.ON_PAUSE) {
            dismissDialog()
        }
    }

    override fun initialize(appCompatActivity: AppCompatActivity) {
        this.activity = appCompatActivity
        // The activity keeps this interceptor as an observer for its lifetime; nothing here
        // removes it.
        appCompatActivity.lifecycle.addObserver(this)
    }

    override fun intercept(
        chain: BootstrapChain<BootstrapRequest, BootstrapResponse>,
        request: BootstrapRequest,
        callback: BootstrapCallback<BootstrapRequest, BootstrapResponse>
    ) {
        val activity = activity
        // Without an activity there is nothing to host a dialog, so the request fails at once with
        // BootstrapPermissionException.
        if (activity == null) {
            callback.onError(
                request,
                BootstrapExceptions.BootstrapPermissionException(
                    request
                )
            )
        } else {
            val dialog = createDialog(activity, chain, request, callback)
            dialog.show()

            // Only the latest dialog is kept. If intercept runs again while a dialog is still
            // showing, the earlier dialog is no longer tracked and dismissDialog will not close
            // it.
            this.dialog = dialog
        }

    }

    /**
     * 拒绝请求
     * @param chain 拦截器的链
     * @param request 拦截器要处理的请求
     * @param callback 处理结果回调接口
     */
    protected open fun rejectRequest(
        chain: BootstrapChain<BootstrapRequest, BootstrapResponse>,
        request: BootstrapRequest,
        callback: BootstrapCallback<BootstrapRequest, BootstrapResponse>
    ) {
        callback.onError(request, BootstrapExceptions.BootstrapPermissionException(request))
    }

    /**
     * 弹框选择的时候的的点击选项
     * @param chain 拦截器的链
     * @param request 拦截器要处理的请求
     * @param callback 处理结果回调接口
     */
    protected open fun fallbackRequest(
        chain: BootstrapChain<BootstrapRequest, BootstrapResponse>,
        request: BootstrapRequest,
        callback: BootstrapCallback<BootstrapRequest, BootstrapResponse>
    ) {
        // By default a negative choice fails the same way as cancel. Override this to give the
        // negative button its own result.
        rejectRequest(chain, request, callback)
    }

    /**
     * 处理请求
     * @param chain 拦截器的链
     * @param request 拦截器要处理的请求
     * @param callback 处理结果回调接口
     */
    protected open fun proceedRequest(
        chain: BootstrapChain<BootstrapRequest, BootstrapResponse>,
        request: BootstrapRequest,
        callback: BootstrapCallback<BootstrapRequest, BootstrapResponse>
    ) {
        // Passes the same callback on, so the rest of the chain reports the final result; this
        // interceptor never calls onSuccess itself.
        chain.proceed(request, callback)
    }
}

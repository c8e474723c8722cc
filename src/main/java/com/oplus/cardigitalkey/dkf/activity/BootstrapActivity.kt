/*
 * Starts a helper activity that runs a chain of interceptors over its own launch intent and passes
 * the outcome back to the code that launched it. Each static launcher stores the caller's callback
 * in one shared companion field and then starts the activity with an extra that marks the request.
 * onCreate builds a dispatcher, adds and initializes three interceptors, and dispatches a request
 * built from the intent on a posted message. BootstrapResultCallback closes the activity and
 * forwards success or error to the stored callback.
 */
package com.oplus.cardigitalkey.dkf.activity

import android.app.ActivityOptions
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.oplus.cardigitalkey.R
import com.oplus.cardigitalkey.dkf.activity.bootstrap.BootstrapCallback
import com.oplus.cardigitalkey.dkf.activity.bootstrap.BootstrapInterceptor2
import com.oplus.cardigitalkey.dkf.activity.bootstrap.BootstrapInterceptorFactory
import com.oplus.cardigitalkey.dkf.activity.bootstrap.BootstrapRequest
import com.oplus.cardigitalkey.dkf.activity.bootstrap.BootstrapRequestDispatcher
import com.oplus.cardigitalkey.dkf.activity.bootstrap.BootstrapResponse
import com.oplus.cardigitalkey.utils.DisplayUtil
import com.oplus.cardigitalkey.utils.Logger2

class BootstrapActivity : AppCompatActivity() {

    companion object {

        /**
         * Only one callback is held at a time. Each launcher replaces it, and
         * BootstrapResultCallback reads it and clears it.
         */
        private var pendingInterceptor: BootstrapCallback<BootstrapRequest, BootstrapResponse>? = null

        fun launchAuthorization(context: Context, interceptCallback: BootstrapCallback<BootstrapRequest, BootstrapResponse>) {
            pendingInterceptor = interceptCallback

            val intent = Intent(context, BootstrapActivity::class.java)
            // FLAG_ACTIVITY_NEW_TASK lets the start succeed from a context that is not an
            // activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
            // This extra is the only difference from launchLocationRequest. The request is later
            // built from this intent in dispatchBootstrapRequest.
            intent.putExtra("ua", true)

            // Neither folded nor single-screen: launch on display 1
            if (!DisplayUtil.isFolded(context) && !DisplayUtil.isSingleScreen(context)) {
                val options = ActivityOptions.makeBasic()
                options.launchDisplayId = 1
                context.startActivity(intent, options.toBundle())
            } else {
                context.startActivity(intent)
            }
        }

        fun launchLocationRequest(
            context: Context,
            interceptCallback: BootstrapCallback<BootstrapRequest, BootstrapResponse>
        ) {
            pendingInterceptor = interceptCallback

            val intent = Intent(context, BootstrapActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
            intent.putExtra("locationPermission", true)

            // Neither folded nor single-screen: launch on display 1
            if (!DisplayUtil.isFolded(context) && !DisplayUtil.isSingleScreen(context)) {
                val options = ActivityOptions.makeBasic()
                options.launchDisplayId = 1
                context.startActivity(intent, options.toBundle())
            } else {
                context.startActivity(intent)
            }
        }

        fun launchPermissionRequest(
            context: Context,
            permissions: Array<String>,
            interceptCallback: BootstrapCallback<BootstrapRequest, BootstrapResponse>
        ) {
            pendingInterceptor = interceptCallback

            val intent = Intent(context, BootstrapActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // A single permission goes in as a string extra. Two or more, or an empty array, go in
            // as a string-array extra. This launcher sets neither the no-animation flag nor a
            // display id.
            if (permissions.size == 1) {
                intent.putExtra("permission", permissions[0])
            } else {
                intent.putExtra("multiple_permissions", permissions)
            }
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_user_authentication)

        val bootstrapRequestDispatcher = BootstrapRequestDispatcher()

        // All three interceptors are added before initializeInterceptors is called with this
        // activity, and that call comes before any dispatch.
        bootstrapRequestDispatcher.addInterceptor(BootstrapInterceptorFactory.uaInterceptor())

        bootstrapRequestDispatcher.addInterceptor(BootstrapInterceptorFactory.locationInterceptor())

        bootstrapRequestDispatcher.addInterceptor(BootstrapInterceptorFactory.permissionInterceptor())

        bootstrapRequestDispatcher.initializeInterceptors(this)

        // Posting to the decor view delays dispatch until after onCreate returns and the view is
        // attached to the window.
        window.decorView.post {
            dispatchBootstrapRequest(bootstrapRequestDispatcher, this)
        }
    }

    private fun dispatchBootstrapRequest(
        bootstrapRequestDispatcher: BootstrapRequestDispatcher,
        context: BootstrapActivity
    ) {
        // The request wraps the launch intent, so it carries whichever extras the launcher put in.
        val request = BootstrapRequest(context.intent)

        val requestCallback = BootstrapResultCallback(context)

        bootstrapRequestDispatcher.dispatch(request, requestCallback)
    }

    /**
     * Receives the dispatcher's outcome and relays it to the callback saved by the launcher. It
     * keeps the activity so that it can finish it.
     */
    class BootstrapResultCallback(
        private val context: BootstrapActivity
    ) : BootstrapCallback<BootstrapRequest, BootstrapResponse> {
        override fun onSuccess(
            interceptor: BootstrapInterceptor2<BootstrapRequest, BootstrapResponse>,
            request: BootstrapRequest,
            response: BootstrapResponse
        ) {
            Logger2.debug("-BootstrapActivity-", "onSuccess")
            // pendingInterceptor is read and cleared before the call. A callback that starts a new
            // launch therefore keeps its newly stored callback. If nothing is stored, the result
            // is only logged.
            context.finish()
            val callback = pendingInterceptor
            pendingInterceptor = null
            callback?.onSuccess(interceptor, request, response)
        }

        override fun onError(request: BootstrapRequest, error: Throwable) {
            Logger2.error("-BootstrapActivity-", "onError", error)
            // Uses the same finish-then-forward order as onSuccess and passes the error on
            // unchanged.
            context.finish()
            val callback = pendingInterceptor
            pendingInterceptor = null
            callback?.onError(request, error)
        }
    }
}

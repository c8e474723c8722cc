/*
 * Cancels the wrapped OkHttp call whenever invoked, ignoring the cause.
 */
package com.oplus.cardigitalkey.dkf.task.net.torderen

import okhttp3.Call

class ManageKeyCancelHandler(private val call: Call) : (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) {
        call.cancel()
    }
}

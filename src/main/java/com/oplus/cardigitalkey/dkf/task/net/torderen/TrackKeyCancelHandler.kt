/*
 * Cancels the wrapped OkHttp call on invocation, whatever the cause.
 */
package com.oplus.cardigitalkey.dkf.task.net.torderen

import okhttp3.Call

class TrackKeyCancelHandler(private val call: Call) : (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) {
        call.cancel()
    }
}

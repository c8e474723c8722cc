/*
 * Cancellation handler that cancels the given OkHttp call and ignores the cause passed in.
 */
package com.oplus.cardigitalkey.dkf.task.net.torderen

import okhttp3.Call

private class PutMidCertCancelHandler(private val call: Call) : (Throwable?) -> Unit {
    override fun invoke(throwable: Throwable?) {
        call.cancel()
    }
}

/*
 * Cancels the wrapped OkHttp call when a continuation is cancelled; the cause is ignored.
 */
package com.oplus.cardigitalkey.dkf.task.net.torderen

import okhttp3.Call

private class TorderenCloudRepositroyImplGetSarCancelHandler(private val call: Call): (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) {
        call.cancel()
    }
}

/*
 * Adapts cancelling an OkHttp call to a coroutine cancellation handler.
 */
package com.oplus.cardigitalkey.dkf.task.net.torderen

import okhttp3.Call

private class ValidAbilityCancelHandler(private val call: Call) : (Throwable) -> Unit {
    override fun invoke(cause: Throwable) {
        // The cause is ignored.
        call.cancel()
    }
}

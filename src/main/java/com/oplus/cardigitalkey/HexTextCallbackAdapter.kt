/*
 * Adapts an Int-result DigitalKeyCallback to an IDigitalKeyCallback: a result of 0 reports true,
 * and errors become numeric remote error codes.
 */
package com.oplus.cardigitalkey

import org.solrafen.android.ccc.digitalkey.DigitalKeyCallback
import org.solrafen.android.ccc.digitalkey.IDigitalKeyCallback

class HexTextCallbackAdapter(
    private val callback: IDigitalKeyCallback
) : DigitalKeyCallback<Int>() {

    override fun onResult(integer: Int?) {
        callback.onBooleanResult(integer == 0)
    }

    // The error message carries a numeric error code.
    override fun onError(e: Throwable?) {
        val message = e?.message
        if (e == null || message == null) {
            callback.onRemoteError(21012)
        } else {
            // A message that is not an integer, such as "timeout", falls back to 21012, the same
            // code used when the error or its message is null.
            callback.onRemoteError(message.toIntOrNull() ?: 21012)
        }
    }
}

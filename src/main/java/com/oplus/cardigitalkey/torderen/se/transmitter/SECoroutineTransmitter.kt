/*
 * Wraps a SecureElementSession as a coroutine transmitter that opens its underlying Transmitter on
 * first use and forwards each APDU to it. transmit reads the shared state flow, opens a
 * transmitter only when none is stored, and publishes it with compare-and-set so concurrent
 * callers settle on one instance. close marks the wrapper closed and drops the stored transmitter.
 */
package com.oplus.cardigitalkey.torderen.se.transmitter

import com.oplus.cardigitalkey.dkf.adpu.tlv.toHexString
import com.oplus.cardigitalkey.torderen.se.Apdu
import com.oplus.cardigitalkey.torderen.se.ApduResponse
import com.oplus.cardigitalkey.torderen.se.SecureElementSession
import com.oplus.cardigitalkey.torderen.task.ApiException
import kotlinx.coroutines.flow.MutableStateFlow
import java.util.concurrent.atomic.AtomicBoolean

class SECoroutineTransmitter(
    private val session: SecureElementSession,
    private val keyId: ByteArray,
    private val aid: ByteArray,
    private val isPrimary: Boolean,
    private val le: Byte?
) : AbstractCoroutineTransmitter() {

    private val transmitterFlow = MutableStateFlow<Transmitter?>(null)

    private val closed = AtomicBoolean(false)

    /**
     * Throws ApiException once close has run; otherwise returns the stored transmitter's response.
     */
    override suspend fun transmit(apdu: Apdu): ApduResponse {
        if (closed.get()) {
            throw ApiException(-1, "transmitter is closed!")
        }
        // Open the underlying transmitter lazily and publish it atomically
        while (true) {
            val old = transmitterFlow.value
            val new = old ?: session.openTransmitter(aid, isPrimary, le)
            // If another caller stored a different value between the read and here, the
            // compare-and-set fails and the loop retries with that value; a null from
            // openTransmitter is stored too and ends in ApiException.
            if (transmitterFlow.compareAndSet(old, new)) {
                return new?.transmit(apdu)
                    ?: throw ApiException(
                        -1,
                        aid.toHexString() + " transmitter is null"
                    )
            }
            // A transmitter opened in this pass lost the race, so it is closed before retrying
            // with the stored one.
            if (old == null) new?.close()
        }
    }

    override fun close() {
        closed.set(true)
        transmitterFlow.value?.close()
        transmitterFlow.value = null
    }

}

package com.oplus.cardigitalkey.torderen.se.transmitter

import com.oplus.cardigitalkey.torderen.se.Apdu
import com.oplus.cardigitalkey.torderen.se.ApduResponse

/**
 * Transmitter, pure transmit byte array for one communicate
 */
interface Transmitter : AutoCloseable {
    /**
     * One command goes out per call, and its response comes back; closing releases whatever
     * carries the commands.
     */
    suspend fun transmit(apdu: Apdu): ApduResponse
}

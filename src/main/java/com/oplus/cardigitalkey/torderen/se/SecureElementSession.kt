/*
 * Closable session that opens a Transmitter for a given AID and kind of channel.
 */
package com.oplus.cardigitalkey.torderen.se

import com.oplus.cardigitalkey.torderen.se.transmitter.Transmitter

interface SecureElementSession : AutoCloseable {

    suspend fun openTransmitter(aid: ByteArray, logical: Boolean, pipeId: Byte?): Transmitter
}

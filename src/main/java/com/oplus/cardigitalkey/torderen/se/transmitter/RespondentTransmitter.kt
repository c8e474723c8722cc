/*
 * Answers each APDU by passing it to the respondent together with the wrapped context transmitter,
 * and closing this transmitter closes that context.
 */
package com.oplus.cardigitalkey.torderen.se.transmitter

import com.oplus.cardigitalkey.torderen.se.Apdu
import com.oplus.cardigitalkey.torderen.se.ApduResponse
import com.oplus.cardigitalkey.torderen.se.respondent.Respondent

class RespondentTransmitter(
    private val transmitter: TransmitterContext,
    private val respondent: Respondent
) : AbstractCoroutineTransmitter(), Transmitter {

    override suspend fun transmit(apdu: Apdu): ApduResponse {
        return respondent.respond(transmitter, apdu)
    }

    override fun close() {
        transmitter.close()
    }

}

/*
 * Host card emulation service that answers NFC command APDUs for the digital key. Two fixed
 * commands get the success response directly. handleCommandApdu answers every other command. When
 * no state machine exists or the endpoint's pairing type is 2, a command starting with the shown
 * four-byte header gets a fixed TLV reply and anything else gets not-selected. Otherwise the APDU
 * goes to the endpoint state machine, and the call blocks until that machine supplies
 * responseData. onDeactivated forwards the deactivation reason as event 2, but only when the
 * pairing type is 1.
 */
package com.oplus.cardigitalkey.dkf.event

import android.nfc.cardemulation.HostApduService
import android.os.Bundle
import com.oplus.cardigitalkey.dkf.adpu.tlv.TlvElement
import com.oplus.cardigitalkey.dkf.adpu.tlv.TlvElementList
import com.oplus.cardigitalkey.dkf.manager.CarKeyEndpointManager
import com.oplus.cardigitalkey.utils.ApduResponses
import com.oplus.cardigitalkey.utils.ByteUtils
import com.oplus.cardigitalkey.utils.Logger2

class ApduEventService : HostApduService() {
    override fun processCommandApdu(apdu: ByteArray?, extras: Bundle?): ByteArray? {
        if (null == apdu) {
            // A null APDU gets the bad-request response instead of a null return.
            return ApduResponses.badRequest()
        }
        // These two commands are acknowledged without involving the state machine
        if (apdu.contentEquals(ByteUtils.intsToBytes(128, 60, 16, 15)) ||
            apdu.contentEquals(ByteUtils.intsToBytes(128, 60, 16, 3))
        ) {
            Logger2.debug(TAG, "incoming apdu = ${ByteUtils.toHex(apdu)}, response apdu = 9000")
            return ApduResponses.success()
        }
        val response = handleCommandApdu(apdu)
        Logger2.info(TAG, "incoming apdu = ${ByteUtils.toHex(apdu)}, response apdu = ${ByteUtils.toHex(response)}")
        return response
    }

    override fun onDeactivated(reason: Int) {
        Logger2.debug(TAG, "onDeactivated $reason")
        val stateMachine = CarKeyEndpointManager.getStateMachine()
        // Without a state machine there is nothing to notify.
        stateMachine ?: return
        if (stateMachine.endpoint.mPairingType == 1) {
            stateMachine.sendEvent(2, reason)
        }
    }

    private fun handleCommandApdu(apdu: ByteArray): ByteArray {
        Logger2.info(TAG, "processCommandApdu ${ByteUtils.toHex(apdu)}")
        val stateMachine = CarKeyEndpointManager.getStateMachine()
        if (stateMachine == null || stateMachine.endpoint.mPairingType == 2) {
            // The length test requires more than seven bytes, so a matching header with three or
            // fewer following bytes falls through to notSelected.
            if (apdu.size > 7 && ByteUtils.startsWith(apdu, byteArrayOf(0, 0xa4.toByte(), 4, 0))) {
                Logger2.debug(TAG, "DKF selected when DUT is not in pairing")
                // The reply is the encoded TLV list followed by the 9000 status bytes, and it is
                // built the same way on each call.
                return TlvElementList(
                    mutableListOf(
                        TlvElement(ByteUtils.hexToBytes("5A"), ByteUtils.hexToBytes("0100")),
                        TlvElement(ByteUtils.hexToBytes("5C"), ByteUtils.hexToBytes("01010100")),
                        TlvElement(ByteUtils.hexToBytes("D4"), ByteUtils.hexToBytes("00"))
                    )
                ).encode() + ByteUtils.hexToBytes("9000")
            }
            return ApduResponses.notSelected()
        }
        // Order matters here: the latch is reset before the command is queued and awaited after
        // it, so the wait covers this command.
        stateMachine.resetResponseLatch()
        stateMachine.processCommand(1, apdu)
        stateMachine.awaitResponse()
        // If the state machine leaves responseData null, noResponse is returned instead.
        return stateMachine.responseData ?: ApduResponses.noResponse()
    }

    companion object {
        private const val TAG = "ApduEventService"
    }
}

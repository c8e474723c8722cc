/*
 * Handles an operation-control APDU for a pairing endpoint. It checks the command's length case
 * first, then P1, then a P2 rule chosen by P1, and finally the pairing state machine's phase. Each
 * rejection records a statistics code and returns a status built by buildDefaultResponse. Accepted
 * commands answer success. Only P1 0x11 with P2 0x11 in the right phase changes state, by sending
 * an event to the state machine.
 */
package com.oplus.cardigitalkey.dkf.processor

import app.carkey.flow.PairingFlow
import app.report.DigitalKeyStatistics
import apdu.Apdu
import com.oplus.cardigitalkey.dkf.storage.CarKeyEndpoint
import com.oplus.cardigitalkey.utils.ApduResponses
import com.oplus.cardigitalkey.utils.ConfigUtil
import com.oplus.cardigitalkey.utils.Logger2

class OpControlFlowProcessor(routingId: Int) : ApduProcessor(routingId) {

    companion object {
        private const val TAG = "OpControlFlowProcessor"
    }


    /**
     * The checks run in a fixed order (length, then P1, then P2 per branch), so the first failure
     * decides both the status and the statistics code. For example, a wrong-length APDU with P1
     * 0x13 reports length wrong, not invalid parameter.
     */
    override fun process(endPoint: CarKeyEndpoint, apduCommand: ByteArray): ApduResponse {
        Logger2.debug(TAG, "processCommand")
        DigitalKeyStatistics.setStage("COMMAND_OP_CONTROL")
        val apdu = Apdu(apduCommand)
        if (!apdu.isValidCase()) {
            Logger2.error(TAG, "Wrong length")
            DigitalKeyStatistics.setPostInitCode("CODE_COMMAND_LENGTH_WRONG")
            return buildDefaultResponse(endPoint, "opControlFlow", ApduResponses.lengthWrong())
        }
        if (!isValidP1(apdu.p1)) {
            Logger2.error(TAG, "P1 invalid")
            DigitalKeyStatistics.setPostInitCode("CODE_OP_CONTROL_VALUE_INVALID")
            return buildDefaultResponse(endPoint, "opControlFlow", ApduResponses.invalidParameter())
        }
        Logger2.debug(TAG, "processCommand P1 is ${apdu.p1}")
        // The cast happens only after P1 passes, and it throws if the endpoint's current flow is
        // not a PairingFlow. The state machine may be null, and every phase check below treats
        // null as the wrong phase.
        val mState = (endPoint.mCurrentFlow as PairingFlow).stateMachine
        when (apdu.p1.toInt()) {
            0x10 -> {
                if (!isValidP2Creation(apdu.p2)) {
                    Logger2.error(TAG, "P2 invalid")
                    DigitalKeyStatistics.setPostInitCode("CODE_OP_CONTROL_VALUE_INVALID")
                    return buildDefaultResponse(endPoint, "opControlFlow", ApduResponses.invalidParameter())
                }
                // P2 0x03 and 0x0F pass isValidP2Creation but match neither branch here, so they
                // fall through to the final success response without any phase check.
                if (apdu.p2.toInt() == 0x01) {
                    Logger2.debug(TAG, "key creation data transmitted to device")
                    // P2 0x01 requires the phase before key creation, while P2 0x02 below requires
                    // the phase after it. Both answer success with 0 and change no state.
                    return if (mState != null && mState.isInPhaseTwoBefore()) {
                        ApduResponse(ApduResponses.success(), 0)
                    } else {
                        Logger2.error(TAG, "phase wrong")
                        DigitalKeyStatistics.setPostInitCode("CODE_OP_CONTROL_PHASE_WRONG")
                        buildDefaultResponse(endPoint, "opControlFlow", ApduResponses.phaseWrongCreate())
                    }
                } else if (apdu.p2.toInt() == 0x02) {
                    Logger2.debug(TAG, "key cert chain received by vehicle")
                    return if (mState != null && mState.isInPhaseTwoAfter()) {
                        ApduResponse(ApduResponses.success(), 0)
                    } else {
                        Logger2.error(TAG, "phase wrong")
                        DigitalKeyStatistics.setPostInitCode("CODE_OP_CONTROL_PHASE_WRONG")
                        buildDefaultResponse(endPoint, "opControlFlow", ApduResponses.phaseWrongCert())
                    }
                }
            }
            0x11 -> {
                if (!isValidP2End(apdu.p2)) {
                    Logger2.error(TAG, "P2 invalid")
                    DigitalKeyStatistics.setPostInitCode("CODE_OP_CONTROL_VALUE_INVALID")
                    return buildDefaultResponse(endPoint, "opControlFlow", ApduResponses.invalidParameter())
                }
                if (apdu.p2.toInt() == 0x11) {
                    Logger2.debug(TAG, "successful end of key creation and verification, key not tracked by vehicle")
                    return if (mState != null && mState.isInPhaseTwoAfter()) {
                        // Pairing type 1 always sends event (4, 5). Other types send (4, 4) only
                        // when fast pairing is enabled, and (4, 5) otherwise. A wrong phase here
                        // reuses the cert phase-wrong status.
                        if (endPoint.mPairingType == 1) {
                            mState.sendEvent(4, 5)
                        } else {
                            if (ConfigUtil.isFastPairingEnabled()) {
                                mState.sendEvent(4, 4)
                            } else {
                                mState.sendEvent(4, 5)
                            }
                        }
                        ApduResponse(ApduResponses.success(), 0)
                    } else {
                        Logger2.error(TAG, "phase wrong")
                        DigitalKeyStatistics.setPostInitCode("CODE_OP_CONTROL_PHASE_WRONG")
                        buildDefaultResponse(endPoint, "opControlFlow", ApduResponses.phaseWrongCert())
                    }
                }
            }
            // P1 0x12 only checks P2 against 0x00 to 0x0D or 0x7F. A valid P2 falls through to the
            // final response without reading the state machine.
            0x12 -> {
                if (!isValidP2Range(apdu.p2)) {
                    Logger2.error(TAG, "P2 invalid")
                    DigitalKeyStatistics.setPostInitCode("CODE_OP_CONTROL_VALUE_INVALID")
                    return buildDefaultResponse(endPoint, "opControlFlow", ApduResponses.invalidParameter())
                }
            }
        }
        // Reached only by commands not answered above: P1 0x10 with P2 0x03 or 0x0F, and P1 0x12
        // with a valid P2. These return success with 4 instead of 0.
        return ApduResponse(ApduResponses.success(), 4)
    }

    /**
     * Each accepted P1 value has its own P2 rule in process. Any other byte is rejected before the
     * flow is read.
     */
    private fun isValidP1(p1: Byte): Boolean {
        return p1 == 0x10.toByte() || p1 == 0x11.toByte() || p1 == 0x12.toByte()
    }

    private fun isValidP2Range(p2: Byte): Boolean {
        return p2 == 0x00.toByte() || p2 == 0x01.toByte() || p2 == 0x02.toByte() || p2 == 0x03.toByte()
                || p2 == 0x04.toByte() || p2 == 0x05.toByte() || p2 == 0x06.toByte() || p2 == 0x07.toByte()
                || p2 == 0x08.toByte() || p2 == 0x09.toByte() || p2 == 0x0A.toByte() || p2 == 0x0B.toByte()
                || p2 == 0x0C.toByte() || p2 == 0x0D.toByte() || p2 == 0x7F.toByte()
    }

    private fun isValidP2Creation(p2: Byte): Boolean {
        return p2 == 0x01.toByte() || p2 == 0x02.toByte() || p2 == 0x03.toByte() || p2 == 0x0F.toByte()
    }

    private fun isValidP2End(p2: Byte): Boolean {
        // Only 0x11 passes, so once this check succeeds, the inner P2 == 0x11 test in process
        // always holds.
        return p2 == 0x11.toByte()
    }
}

/*
 * Answers a SELECT command for the DKF AID by building a TLV response locally, without sending
 * anything to the secure element. process records the stage for statistics and validates the APDU
 * case. It then checks the SELECT header through isSelectCommand and finally compares the payload
 * with TlvTags.dkfAid(). Each failed check records its own post-init code in DigitalKeyStatistics
 * before returning a default error response labelled "select". On a match, a pairing flow whose
 * state machine is in PhaseTwoBeforeCreate is ended through its result callback, and the response
 * is built afterwards.
 */
package com.oplus.cardigitalkey.dkf.processor

import app.carkey.flow.PairingFlow
import app.report.DigitalKeyStatistics
import apdu.Apdu
import com.oplus.cardigitalkey.dkf.adpu.tlv.TlvElement
import com.oplus.cardigitalkey.dkf.adpu.tlv.TlvElementList
import com.oplus.cardigitalkey.dkf.storage.CarKeyEndpoint
import com.oplus.cardigitalkey.utils.ApduResponses
import com.oplus.cardigitalkey.utils.ByteUtils
import com.oplus.cardigitalkey.utils.Logger2
import com.oplus.cardigitalkey.utils.StatusCodes
import com.oplus.cardigitalkey.utils.TlvTags
import java.nio.ByteBuffer

class SelectProcessor(routingId: Int) : ApduProcessor(routingId) {

    companion object {
        private const val TAG = "SelectProcessor"
    }

    override fun process(endPoint: CarKeyEndpoint, apduCommand: ByteArray): ApduResponse {
        Logger2.debug(TAG, "processCommand")
        DigitalKeyStatistics.setStage("COMMAND_SELECT")
        val apdu = Apdu(apduCommand)
        if (!apdu.isValidCase()) {
            val size = apdu.payload?.size
            Logger2.error(TAG, "command length not right, Lc= ${apdu.lc}, size =$size")
            DigitalKeyStatistics.setPostInitCode("CODE_COMMAND_LENGTH_WRONG")
            return buildDefaultResponse(endPoint, "select", ApduResponses.lengthWrong())
        }
        if (!isSelectCommand(apdu)) {
            Logger2.error(TAG, "cmd not match")
            DigitalKeyStatistics.setPostInitCode("CODE_COMMAND_NOT_MATCH")
            return buildDefaultResponse(endPoint, "select", ApduResponses.invalidParameter())
        } else {
            // The payload must equal the AID byte for byte. A null payload makes this expression
            // null, which is not true, so it falls to the error branch.
            if (apdu.payload?.contentEquals(TlvTags.dkfAid()) == true) {
                val pairingFlow = endPoint.mCurrentFlow as PairingFlow
                if (pairingFlow.stateMachine != null) {
                    val machine = pairingFlow.stateMachine
                    // onEnd(2002) is called only when the state name is exactly
                    // PhaseTwoBeforeCreate. The SELECT succeeds either way.
                    if (machine?.stateName().equals("PhaseTwoBeforeCreate")) {
                        pairingFlow.mResultCallback.onEnd(2002)
                    }
                }
                // TLV
                val responseTlvList  = TlvElementList()
                // Default status codes
                val defStatusCodesBuffer = ByteBuffer.allocate(StatusCodes.defaultCodes.size * 2) // Uint16: 2 bytes
                // ByteBuffer writes each code big-endian as two bytes, so n default codes give a
                // 2n-byte value under tag 5A. For example, three codes give a 6-byte value.
                for (code in StatusCodes.defaultCodes) {
                    defStatusCodesBuffer.putShort(code as Short)
                }
                responseTlvList.add(
                    TlvElement(byteArrayOf(0x5A), defStatusCodesBuffer.array())
                )
                // Extended status codes
                val extStatusCodesBuffer = ByteBuffer.allocate(StatusCodes.extendedCodes.size * 2) // Uint16: 2 bytes
                // Extended codes use the same two-bytes-per-code layout under tag 5C. Each code is
                // narrowed with toShort before it is written.
                for (code in StatusCodes.extendedCodes) {
                    extStatusCodesBuffer.putShort(code.toShort())
                }
                responseTlvList.add(
                    TlvElement(byteArrayOf(0x5C), extStatusCodesBuffer.array())
                )
                // Tag D4 with value 0x02
                responseTlvList.add(
                    TlvElement(byteArrayOf(0xD4.toByte()), byteArrayOf(0x02))
                )
                // The buffer is sized as the encoded TLV length plus two, so the result is exactly
                // the TLV bytes followed by the 90 00 status word. encode() runs twice here and
                // must return the same bytes both times.
                val response = ByteBuffer.allocate(responseTlvList.encode().size + 2)
                response.put(responseTlvList.encode())
                response.put(byteArrayOf(0x90.toByte(), 0x00))
                Logger2.debug(TAG, "Select generate response succeed, change state")
                return ApduResponse(response.array(),0)
            } else {
                Logger2.error(
                    TAG,
                    "payload is not AID_DKF, payload is: $apdu.payload" +
                            " while AID_DKF is: ${TlvTags.dkfAid()}"
                      )
                // This code covers both a null payload and a payload that differs from the AID.
                DigitalKeyStatistics.setPostInitCode("CODE_PAYLOAD_NULL_OR_NOT_DKF_AID")
                return buildDefaultResponse(endPoint, "select", ApduResponses.invalidParameter())
            }
        }
    }

    /**
     * Checks the total length and the SELECT header bytes.
     */
    fun isSelectCommand(apdu: Apdu): Boolean {
        // The APDU needs a total length from 7 to 255 inclusive and must start with 00 A4 04 00. A
        // 6-byte APDU, or one with P2 set to 01, is rejected. The AID itself is compared later, in
        // process.
        val size = apdu.toByteArray().size
        return size in 7..255
                && ByteUtils.startsWith(
            apdu.toByteArray(),
            byteArrayOf(
                0x00.toByte(),
                0xA4.toByte(),
                0x04.toByte(), // P1
                0x00.toByte()  // P2
            )
        )
    }
}

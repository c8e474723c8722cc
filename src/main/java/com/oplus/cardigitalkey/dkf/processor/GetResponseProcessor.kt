/*
 * Answers a GET RESPONSE command by sending the next chunk of the data that a GET DATA call left
 * pending in the endpoint's mDataProviding. The endpoint's SCP03 receiver executor unwraps and
 * rewraps the command, which is checked for length and header and refused when nothing is pending.
 * Each call advances current by up to 239 bytes, and after the last chunk it clears the pending
 * data and sends 90 00.
 */
package com.oplus.cardigitalkey.dkf.processor

import app.report.DigitalKeyStatistics
import apdu.Apdu
import com.oplus.cardigitalkey.dkf.storage.CarKeyEndpoint
import com.oplus.cardigitalkey.utils.ApduResponses
import com.oplus.cardigitalkey.utils.ByteUtils
import com.oplus.cardigitalkey.utils.Logger2
import java.util.Arrays

class GetResponseProcessor(kind: Int) : ApduProcessor(kind) {
    public override fun process(endPoint: CarKeyEndpoint, data: ByteArray): ApduResponse {
        Logger2.logDebug(TAG, "Start Get Response process")
        DigitalKeyStatistics.setStage("COMMAND_GET_RESPONSE")
        val executor = endPoint.mScp03ReceiverExecutor!!
        // An empty unwrap result counts as failure. Error paths return the default response with
        // result code 3.
        val payload = executor.processCommand(data)

        if (payload.isEmpty()) {
            Logger2.logError(TAG, "GET RESPONSE Process Failed")
            DigitalKeyStatistics.setPostInitCode("CODE_GET_RESPONSE_DECRYPT_FAIL")
            return this.buildDefaultResponse(endPoint, "getResponse", ApduResponses.commandFailed())
        }

        val request = Apdu(payload)
        if (!request.isValidCase()) {
            Logger2.logError(TAG, "Wrong length")
            DigitalKeyStatistics.setPostInitCode("CODE_COMMAND_LENGTH_WRONG")
            return this.buildDefaultResponse(endPoint, "getResponse", ApduResponses.wrongLength())
        }

        if (!this.isGetResponseCommand(request)) {
            Logger2.logError(TAG, "cmd not match")
            DigitalKeyStatistics.setPostInitCode("CODE_COMMAND_NOT_MATCH")
            return this.buildDefaultResponse(endPoint, "getResponse", ApduResponses.commandNotMatch())
        }

        if (endPoint.mDataProviding == null) {
            Logger2.logError(TAG, "No remain data to get")
            DigitalKeyStatistics.setPostInitCode("CODE_REQUESTED_ELEMENT_NULL")
            return this.buildDefaultResponse(endPoint, "getResponse", ApduResponses.conditionsNotSatisfied())
        }

        // Hands out the next chunk of at most 239 bytes of the pending data.
        val provide = endPoint.mDataProviding!!
        var sw = ByteArray(2)
        var result = ByteArray(0)
        // Example continuing a 600-byte transfer with current at 239: 361 bytes remain, so indices
        // 239 to 477 go out, current becomes 478 and SW is 61 7A for the 122 bytes left. The next
        // call sends those 122 bytes with 90 00.
        if ((provide.data.size - provide.current) > 239) {
            var dataRemaining = provide.data.size - provide.current - 239
            var temp = Arrays.copyOfRange(provide.data, provide.current, provide.current + 239)
            result = result + temp
            endPoint.mDataProviding!!.current += 239
            sw[0] = 0x61.toByte()
            sw[1] = if (dataRemaining > 239) 0x00 else dataRemaining.toByte()
            Logger2.logDebug(TAG, "get response command responded, remain bytes = $dataRemaining")
        } else {
            result = result + Arrays.copyOfRange(provide.data, provide.current, provide.data.size)
            sw[0] = 0x90.toByte()
            sw[1] = 0x00
            endPoint.mDataProviding = null
            Logger2.logDebug(TAG, "get response command responded, no remain bytes")
        }

        // The result code here is 0 even when 61xx signals more data, whereas GetDataProcessor
        // returns 2 in that case.
        return ApduResponse(executor.genResponse(result, sw), 0)
    }

    /**
     * Accepts only a 5- or 6-byte command that starts with 84 C0 00 00.
     */
    fun isGetResponseCommand(apdu: Apdu): Boolean {
        return (apdu.toByteArray().size == 6 || apdu.toByteArray().size == 5) && ByteUtils.startsWith(apdu.toByteArray(), ByteUtils.intsToBytes(0x84, 0xc0, 0x00, 0x00))
    }

    companion object {
        const val TAG: String = "GetResponseProcessor"
    }
}

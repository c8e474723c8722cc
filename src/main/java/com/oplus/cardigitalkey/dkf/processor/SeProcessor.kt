/*
 * Forwards APDU commands to the secure element through CarKeySeService and relays the SE's reply
 * to the caller. process first checks that the APDU is a well-formed case and that isSeCommand
 * accepts its INS byte. If either check fails it returns a default error response. When the SE
 * answers with status word 91 00, process issues GET_NOTIFICATION to the SE and passes that reply
 * to dispatchNotification for HCI-event handling, then returns the first reply with its status
 * changed to 90 00.
 */
package com.oplus.cardigitalkey.dkf.processor

import android.os.Bundle
import app.cardkey.task.SendToSeTask
import apdu.Apdu
import com.oplus.cardigitalkey.dkf.event.NfcHciEventReceiver
import com.oplus.cardigitalkey.dkf.manager.CarKeySeService
import com.oplus.cardigitalkey.dkf.storage.CarKeyEndpoint
import com.oplus.cardigitalkey.utils.ApduResponses
import com.oplus.cardigitalkey.utils.ByteUtils
import com.oplus.cardigitalkey.utils.Logger2

class SeProcessor(routingId: Int, private val seService: CarKeySeService) : ApduProcessor(routingId) {
    companion object {
        private const val TAG = "SeProcessor"

        /**
         * 构建 GET_NOTIFICATION 指令
         */
        private val GET_NOTIFICATION_COMMAND = byteArrayOf(0x80.toByte(), 0xA1.toByte(), 0x00, 0x00, 0x00)
    }


    /**
     * The SE reply is returned with routing value 0 only for status words 90 00 and 91 00. A
     * failed length check, an unlisted INS, a null SE reply or any other status word all go
     * through buildDefaultResponse labelled "se".
     */
    override fun process(endPoint: CarKeyEndpoint, apduCommand: ByteArray): ApduResponse {
        Logger2.debug(TAG, "start process se apdu")
        val  apdu = Apdu(apduCommand)
        if (!apdu.isValidCase()) {
            val len = apdu.payload?.size
            Logger2.error(TAG, "command length not right, Lc= ${apdu.lc}, size =$len")
            return buildDefaultResponse(endPoint, "se", ApduResponses.lengthWrong())
        }
        if (!isSeCommand(apdu)) {
            return buildDefaultResponse(endPoint, "se", ApduResponses.notSeCommand())
        }
        Logger2.error(TAG, "Handle se apdu")
        // SE commands 回SE
        val seResponse = SendToSeTask(seService, apdu.toByteArray()).send()
            ?: return buildDefaultResponse(endPoint, "se", ApduResponses.seNoResponse())
        Logger2.error(TAG, "dka response = " + ByteUtils.toHex(seResponse))
        return when {
            // The last two bytes are the status word. This branch is tested before the 90 00
            // branch so that a reply ending 91 00, which signals a pending notification, is not
            // handled as a plain success.
            seResponse[seResponse.size - 2] == 0x91.toByte() && seResponse[seResponse.size - 1] == 0x00.toByte() -> {
                // SW1 is rewritten in place, so the caller sees 90 00 and the pending-notification
                // signal is consumed here instead of being passed on.
                seResponse[ seResponse.size - 2 ] = 0x90.toByte()
                Logger2.error(TAG, "A notification is pending, issue get notification command to dka")

                // This reply may be null. dispatchNotification then does nothing, and the caller
                // still gets the success reply.
                val getNotificationResponse = SendToSeTask(seService, GET_NOTIFICATION_COMMAND).send()
                Logger2.error(
                    TAG,
                    "get notification dka response = ${ByteUtils.toHex(getNotificationResponse)}"
                )
                dispatchNotification(getNotificationResponse)
                ApduResponse(seResponse, 0)
            }
            seResponse[ seResponse.size - 2 ] == 0x90.toByte() && seResponse[ seResponse.size - 1 ] == 0x00.toByte() -> {
                ApduResponse(seResponse, 0)
            }
            else -> buildDefaultResponse(endPoint, "se", seResponse)
        }
    }

    /**
     * The APDU is accepted when its INS byte equals any one of six fixed values. CLA, P1 and P2
     * are not checked.
     */
    fun isSeCommand(apdu: Apdu): Boolean {
        return apdu.ins == 0xA4.toByte() ||
                apdu.ins == 0x80.toByte() ||
                apdu.ins == 0x81.toByte() ||
                apdu.ins == 0xC9.toByte() ||
                apdu.ins == 0x3C.toByte() ||
                apdu.ins == 0x71.toByte()
    }

    /**
     * NfcHciEventReceiver::parseHciEvent + processHciEvent 封装
     */
    private fun dispatchNotification(notificationData: ByteArray?) {
        if (notificationData == null) return
        // If parsing yields null, processHciEvent is skipped.
        val params: Bundle? = NfcHciEventReceiver.parseHciEvent(notificationData)
        params?.let { NfcHciEventReceiver.processHciEvent(it) }
    }
}

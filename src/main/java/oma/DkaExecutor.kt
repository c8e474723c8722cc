/*
 * Sends APDUs over the OMA Channel held by the executor, either directly or through a Scp03Sender.
 * Subclasses call transmit, which builds the command itself when callback is null; otherwise
 * callback.genCommand builds it and callback.processResponse unwraps most replies. They can
 * instead call transmitNaked, which sends a ready-made APDU untouched. Both log the exchange and
 * return a value on IOException instead of throwing.
 */
package oma

import android.se.omapi.Channel
import com.oplus.cardigitalkey.dkf.adpu.tlv.toHexString
import com.oplus.cardigitalkey.utils.ByteUtils
import com.oplus.cardigitalkey.utils.Logger2
import app.carkey.provider.Scp03Executors.Scp03Sender
import java.io.IOException

/**
 * DkaExecutor类
 *
 * @Description: 通过OMA通道发送APDU指令的执行器
 */

abstract class DkaExecutor(protected val callback: Scp03Sender?, var channel: Channel?) {

    /**
     * Outcome of a subclass execute call: data holds the raw response including its trailing
     * status bytes, and result is 0 or 1 as the subclasses set it, matching SUCCESS and
     * ADAPTER_NOT_MATCH.
     */
    data class ExecuteResult(var data: ByteArray, var result: Int) {
        companion object
    }

    /**
     * 发送指令
     */
    fun transmit(
        apduHead: ByteArray,
        command: ByteArray? = null,
        le: Byte? = null,
        forceEncryption: Boolean = false
    ): ByteArray {
        return try {
            if (channel == null) {
                Logger2.instance.logError(TAG, "channel is null")
                return byteArrayOf()
            }
            Logger2.instance.logDebug(TAG, "transmit head ${ByteUtils.toHex(apduHead)} ,le: $le")
            Logger2.instance.logDebug(TAG, "force, DKAExecutor encryptPayload=" + forceEncryption);

            // With a callback, genCommand gets every argument unchanged and its output is sent as
            // is; replies of exactly 2 bytes are kept, and any length other than 2 or 65535 goes
            // through processResponse.
            val response = if (callback != null) {
                val encryptedCommand: ByteArray =
                    callback.genCommand(apduHead, command, le, forceEncryption)
                val encryptedResponse: ByteArray = channel!!.transmit(encryptedCommand)
                Logger2.instance.logDebug(
                    TAG,
                    "force, DKAExecutor encryptedResponse.size= " + encryptedResponse.size
                );
                val response = if (encryptedResponse.size == 65535) {
                    ByteUtils.copyRange(encryptedResponse, 0, 1)
                } else if (encryptedResponse.size == 2) {
                    // a bare status word needs no decryption
                    encryptedResponse
                } else {
                    callback.processResponse(encryptedResponse, isErrorResponse = false, isRmac = true)
                }
                Logger2.instance.logDebug(
                    TAG,
                    "transmit, encryptedResponse = ${ByteUtils.toHex(encryptedResponse)}, response = ${
                        ByteUtils.toHex(response)
                    }"
                )
                response
            } else {
                // Without a callback the APDU is the head, a length byte, the data, then le if
                // given; with no data a single 0 byte follows the head. Example: a 4-byte head, 3
                // data bytes and le 0 give 4+1+3+1 = 9 bytes.
                val finalCommand = if (command == null) {
                    apduHead + (0.toByte())
                } else {
                    apduHead + command.size.toByte() + command
                }
                val finalCommandWithLe = if (le != null) {
                    finalCommand + le
                } else {
                    finalCommand
                }
                val response = channel!!.transmit(finalCommandWithLe)
                Logger2.instance.logDebug(
                    TAG,
                    "command: ${finalCommandWithLe.toHexString()} => result: " + response.toHexString()
                )
                response
            }
            response
        } catch (e: IOException) {
            Logger2.instance.logError(TAG, "IOException ${e.message}")
            byteArrayOf()
        }
    }

    fun transmitNaked(apdu: ByteArray): ByteArray {
        return try {
            val result: ByteArray = if (channel == null) {
                Logger2.instance.logError(TAG, "channel is null")
                byteArrayOf()
            } else {
                Logger2.instance.logDebug(TAG, "transmitNaked apdu ${ByteUtils.toHex(apdu)}")
                channel!!.transmit(apdu)
            }
            Logger2.instance.logDebug(TAG, "transmitNaked result ${ByteUtils.toHex(result)}")
            result
        } catch (e: IOException) {
            Logger2.instance.logError(TAG, "IOException ${e.message}")
            // On IOException the fixed fallbackResponse is returned, while a null channel still
            // gives an empty array.
            fallbackResponse
        }
    }

    companion object {
        // 若抛异常，返回此兜底值
        private val fallbackResponse = ByteUtils.intsToBytes(0x6a, 0x82)

        const val TAG = "TorderenDkaExecutor"

        // result codes of ExecuteResult
        const val SUCCESS = 0
        const val ADAPTER_NOT_MATCH = 1
    }
}

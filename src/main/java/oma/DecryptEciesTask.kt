/*
 * Asks the secure element to decrypt an ECIES payload for a digital key and returns the plaintext.
 * decryptEcies first checks readiness and that the salt is exactly 32 bytes. It encodes
 * digitalKeyId, salt, info and cypher as TLVs in that order and sends them in a single command
 * through DecryptApdu. A reply counts as success only when it ends in 90 00, and its two status
 * bytes are then stripped. The session is released on every path before returning.
 */
package oma

import android.content.Context
import android.se.omapi.Channel
import app.carkey.provider.Scp03Executors
import com.oplus.cardigitalkey.dkf.adpu.tlv.TlvElement
import com.oplus.cardigitalkey.utils.ByteUtils
import com.oplus.cardigitalkey.utils.Logger2
import com.oplus.cardigitalkey.utils.TlvTags
import java.util.Arrays

class DecryptEciesTask (private val context: Context,
                        private val digitalKeyId: ByteArray,
                        private val salt: ByteArray,
                        private val info: ByteArray,
                        private val cypher: ByteArray,
                        private val callback: Scp03Executors.Scp03Sender?
) : BasicOmaTask(context, callback) {

    fun decryptEcies(): ByteArray? {
        if (!isReady()) {
            Logger2.logError(TAG, "Init Failed")
            release()
            return null
        }

        Logger2.info(TAG, "DecryptEcies for digitalKeyId: "
                + ByteUtils.toHex(digitalKeyId)
                + ", salt: " + ByteUtils.toHex(salt)
                + ", info: " + ByteUtils.toHex(info) + "cypher: "
                + ByteUtils.toHex(cypher))

        // Only the salt length is checked; an empty digitalKeyId, info or cypher is sent as it is.
        if (salt.size != 32) {
            Logger2.logError(TAG,
                "Wrong length salt: " + salt.size)
            release()
            return null
        }

        var decryptData: ByteArray = TlvElement(TlvTags.digitalKeyIdTag(),
            digitalKeyId).encode()
        decryptData += TlvElement(TlvTags.saltTag(), salt).encode()
        decryptData += TlvElement(TlvTags.infoTag(), info).encode()
        decryptData += TlvElement(TlvTags.cypherTag(), cypher).encode()

        var decryptApdu = DecryptApdu(getChannel(), decryptData, callback)
        val rsp = decryptApdu.send()

        if (rsp.result != 0) {
            Logger2.logError(TAG, "DecryptEcies failed with "
                    + ByteUtils.toHex(rsp.data))
            release()
            return null
        }

        // Releasing before slicing is fine because rsp holds its own copy of the reply bytes.
        release()

        // Result 0 guarantees at least two bytes, so a bare two-byte 90 00 reply yields an empty
        // array rather than an error.
        val decryptedData = rsp.data.copyOfRange(0, rsp.data.size - 2)
        Logger2.info(TAG, "decryptedData length: " + decryptedData.size)
        return decryptedData
    }

    /**
     * Decrypt ECIES OMA command
     */
    class DecryptApdu(channel: Channel?,
                      private val data: ByteArray,
                      callback: Scp03Executors.Scp03Sender?)
        : DkaExecutor(callback, channel) {

        /**
         * The header is CLA from TlvTags, INS 0xA1, P1 0x00 and P2 0x00; the whole TLV request
         * goes in one command with no follow-up commands.
         */
        fun send(): ExecuteResult {
            // send decrypt apdu
            val scp03TransData = transmit(
                byteArrayOf(
                    TlvTags.cla(),
                    0xA1.toByte(), 0x00, 0x00
                ),
                data,
                0.toByte()
            )
            // Only okStatus gives result 0, and any other ending gives 1, as does a response
            // under two bytes.
            if (scp03TransData.size < 2) {
                return ExecuteResult(scp03TransData.copyOf(), 1)
            }
            return if (Arrays.equals(
                    scp03TransData.copyOfRange(scp03TransData.size - 2, scp03TransData.size),
                    okStatus
                )
            ) {
                ExecuteResult(scp03TransData.copyOf(), 0)
            } else {
                ExecuteResult(scp03TransData.copyOf(), 1)
            }
        }
    }

    companion object {
        private const val TAG = "DecryptEciesOmaTask"

        private val okStatus = ByteUtils.intsToBytes(0x90, 0x00)
    }
}

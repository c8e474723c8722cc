/*
 * Builds a TLV request from a KeyInfo, sends it to the secure element over the channel the base
 * task opened, and gathers the returned DK across one or more replies. createDk checks readiness
 * and input, then encodes the fields. It sends a first command with P1 0x00 and repeats it with P1
 * 0x01 while each reply ends in 63 10, appending each reply minus its two status bytes.
 * CreateDkApdu maps a raw reply to result 0 or 1 and keeps the status bytes in its data. Every
 * exit path of createDk calls release.
 */
package oma

import android.content.Context
import android.se.omapi.Channel
import app.carkey.provider.Scp03Executors
import com.oplus.cardigitalkey.dkf.adpu.tlv.TlvElement
import com.oplus.cardigitalkey.torderen.data.KeyInfo
import com.oplus.cardigitalkey.utils.ByteUtils
import com.oplus.cardigitalkey.utils.Logger2
import com.oplus.cardigitalkey.utils.TlvTags
import java.util.Arrays

class CreateDkTask(private val context: Context,
                   private val keyInfo: KeyInfo,
                   private val callback: Scp03Executors.Scp03Sender?
) : BasicOmaTask(context, callback) {

    /**
     * True when digitalKeyId, sessionId or certName is an empty array, or when keyType and
     * shareMode are both 2 but no shareAttestation is given; a shareAttestation on other key types
     * is allowed and is still encoded.
     */
    private fun isInvalidKeyInfo(keyInfo: KeyInfo): Boolean {
        return (Arrays.equals(keyInfo.digitalKeyId, ByteArray(0))
                || Arrays.equals(keyInfo.sessionId, ByteArray(0))
                || Arrays.equals(keyInfo.certName, ByteArray(0))
                || (keyInfo.keyType == 2 && keyInfo.shareMode == 2 && keyInfo.shareAttestation == null))
    }

    /**
     * Create a DK through the SE session
     *
     * @return DK if successful, otherwise null is returned
     */
    fun createDk(): ByteArray? {
        // When no session was opened, release returns at once; otherwise it deinitialises the
        // session and frees the channel lock.
        if (!isReady()) {
            Logger2.logError(TAG, "Init Failed")
            release()
            return null
        }

        if (isInvalidKeyInfo(keyInfo)) {
            Logger2.logError(TAG, "input parameters null")
            release()
            return null
        }

        Logger2.info(TAG, "CreateDk for digitalKeyId: "
                + ByteUtils.toHex(keyInfo.digitalKeyId)
                + ", sessionId: "
                + ByteUtils.toHex(keyInfo.sessionId) + ", keyType: "
                + keyInfo.keyType + ", shareMode: "
                + keyInfo.shareMode + ", certName: "
                + ByteUtils.toHex(keyInfo.certName) + ", shareAttestation: "
                + ByteUtils.toHex(keyInfo.shareAttestation))

        // Fields are appended in a fixed order: digitalKeyId, keyType, shareMode only for keyType
        // 2, sessionId, certName, then shareAttestation only when it is non-null.
        var data: ByteArray = TlvElement(TlvTags.digitalKeyIdTag(),
            keyInfo.digitalKeyId).encode()
        data += TlvElement(TlvTags.keyTypeTag(), ByteUtils.intsToBytes(keyInfo.keyType)).encode()
        if (keyInfo.keyType == 2) {
            data += TlvElement(TlvTags.shareModeTag(), ByteUtils.intsToBytes(keyInfo.shareMode)).encode()
        }
        data += TlvElement(TlvTags.sessionIdTag(), keyInfo.sessionId).encode()
        data += TlvElement(TlvTags.certNameTag(), keyInfo.certName).encode()
        keyInfo.shareAttestation?.let {
            data += TlvElement(TlvTags.shareAttestationTag(), it).encode()
        }

        // send create dk apdu
        val firstCreateDk = CreateDkApdu(getChannel(), true, data, callback)
        // A result of 0 means the reply has at least two bytes and ends in 90 00 or 63 10, so the
        // slice below never gets a negative end index.
        var rsp = firstCreateDk.send()
        if (rsp.result != 0) {
            Logger2.logError(TAG, "first create dk failed with "
                    + ByteUtils.toHex(rsp.data))
            release()
            return null
        }
        // concatenates the DK parts received
        var dk = rsp.data.copyOfRange(0, rsp.data.size - 2)
        // The loop continues only while the last reply is longer than two bytes and ends in 63 10.
        // For example, a 10-byte first reply ending 63 10 adds 8 bytes, and a 6-byte next reply
        // ending 90 00 adds 4 bytes and stops the loop, giving a 12-byte DK. A bare two-byte 63 10
        // reply also stops the loop.
        while (rsp.data.size > 2 && Arrays.equals(rsp.data.copyOfRange(rsp.data.size - 2,
                rsp.data.size), successStatus)) {
            // Each follow-up command carries the same TLV data as the first; only P1 differs.
            val continueCreateDk = CreateDkApdu(getChannel(), false, data, callback)
            rsp = continueCreateDk.send()

            if (rsp.result != 0) {
                Logger2.logError(TAG, "continue create dk failed with "
                        + ByteUtils.toHex(rsp.data))
                release()
                return null
            }
            dk += rsp.data.copyOfRange(0, rsp.data.size - 2)
        }
        release()
        return dk
    }

    /**
     * Create DK OMA command
     */
    class CreateDkApdu(channel: Channel?,
                       private val firstAttempt: Boolean,
                       private val data: ByteArray,
                       callback: Scp03Executors.Scp03Sender?)
        : DkaExecutor(callback, channel) {

        fun send(): ExecuteResult {
            // The header is CLA from TlvTags, INS 0xE0, P1 0x00 for the first command and 0x01 for
            // follow-ups, and P2 0x00.
            val scp03TransData = transmit(byteArrayOf(TlvTags.cla(),
                0xE0.toByte(),
                if (firstAttempt) 0x00 else 0x01,
                0x00),
                data,
                0.toByte())

            return when {
                // A response shorter than two bytes gives result 1. Either companion
                // status gives result 0 and anything else gives 1; the data always keeps the
                // status bytes.
                scp03TransData.size < 2 -> ExecuteResult(scp03TransData.copyOf(), 1)
                Arrays.equals(scp03TransData.copyOfRange(scp03TransData.size - 2,
                    scp03TransData.size), retryStatus)
                        || Arrays.equals(scp03TransData.copyOfRange(scp03TransData.size - 2,
                    scp03TransData.size), successStatus) ->
                    ExecuteResult(scp03TransData.copyOf(), 0)
                else -> {
                    ExecuteResult(scp03TransData.copyOf(), 1)
                }
            }
        }
    }

    companion object {
        private const val TAG = "CreateDkOmaTask"

        /**
         * 63 10 is the status that makes createDk send another command, and 90 00 ends the loop;
         * send treats both as result 0.
         */
        private val successStatus = ByteUtils.intsToBytes(0x63, 0x10)
        private val retryStatus = ByteUtils.intsToBytes(0x90, 0x00)
    }
}

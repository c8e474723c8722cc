/*
 * Serialises a KeyInfo into one TLV byte stream and sends it to the secure element in fixed-size
 * slices over the channel held by BasicOmaTask. storeDk first checks readiness and required
 * fields, then buildStorePayload builds the stream. Each slice goes out through a new
 * StoreDkChunk, whose transmit reports success only for a trailing 90 00 status word. Slices carry
 * an increasing sequence number and a flag on the last one, so they must go in order; the first
 * failure stops the rest, and release is called on every exit.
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

/**
 * 下载Appdata
 */
class StoreDkOmaTask(
    context: Context, keyInfo: KeyInfo, private val callback: Scp03Executors.Scp03Sender?
) : BasicOmaTask(context, callback) {

    private val keyInfo: KeyInfo = keyInfo

    companion object {
        private const val TAG = "StoreDkOmaTask"
        /**
         * Largest slice sent per command; the payload is cut at this size.
         */
        private const val MAX_DATA_LENGTH: Int = 239
        private val swSuccessBytes = ByteUtils.intsToBytes(0x90, 0x00)
    }

    /**
     * Returns true only if every slice got 90 00; a failure stops the loop without sending any
     * later slices.
     */
    fun storeDk(): Boolean {
        if (!isReady()) {
            Logger2.error(TAG, "Init Failed")
            release()
            return false
        }

        // Empty required fields, or a missing certificate for key type 1 or 2, end the task before
        // anything is sent.
        if (hasEmptyIds(keyInfo) || hasEmptyKeyParams(keyInfo) || isCertMissing(keyInfo)) {
            Logger2.error(TAG, "input parameters null")
            release()
            return false
        }

        val payload = buildStorePayload(keyInfo)
        var nextSequence = 0
        var offset = 0

        // Example: a 500-byte payload gives slices 0..239, 239..478 and 478..500 with sequences 0,
        // 1 and 2, and only the third is flagged last. An empty payload sends nothing and returns
        // true.
        while (offset < payload.size) {
            var end = offset + MAX_DATA_LENGTH
            // The final slice is clamped to the payload end, so it may be shorter than
            // MAX_DATA_LENGTH; an exact fit also counts as last.
            val isLast = if (end >= payload.size) {
                true.also { end = payload.size }
            } else {
                false
            }

            // Each slice gets its own StoreDkChunk, all using the task's channel.
            val result = StoreDkChunk(
                getChannel(),
                nextSequence,
                isLast,
                payload.copyOfRange(offset, end),
                callback
            ).transmit()

            if (result.result != 0) {
                Logger2.error(TAG, "store dk failed with ${ByteUtils.toHex(result.data)}")
                release()
                return false
            }

            nextSequence++
            offset = end
        }

        // The channel is released on success too, so it is not reused after storeDk returns.
        release()
        return true
    }

    private fun buildStorePayload(keyInfo: KeyInfo): ByteArray {
        Logger2.info(
            TAG, "StoreDk for digitalKeyId: " + ByteUtils.toHex(keyInfo.digitalKeyId) + ", " +
                    "keyName: " + ByteUtils.toHex(keyInfo.keyName) + ", " +
                    "vehicleId: " + ByteUtils.toHex(keyInfo.vehicleId) +
                    "vehicleOemId: " + ByteUtils.toHex(keyInfo.vehicleOemId) + ", " +
                    "keyAccess: " + ByteUtils.toHex(keyInfo.keyAccess) +
                    "vehiclePk: " + ByteUtils.toHex(keyInfo.vehiclePk) + ", " +
                    "notBefore: " + ByteUtils.toHex(keyInfo.notBefore) +
                    "notAfter: " + ByteUtils.toHex(keyInfo.notAfter) + ", " +
                    "oemData: " + ByteUtils.toHex(keyInfo.oemData) +
                    "ownerCert: " + ByteUtils.toHex(keyInfo.ownerCert) + ", " +
                    "friendCert: " + ByteUtils.toHex(keyInfo.friendCert) +
                    "intermediateCert: " + ByteUtils.toHex(keyInfo.intermediateCert)
        )
        Logger2.debug(TAG, "ownersize: " + keyInfo.ownerCert?.size + " ")
        // Required fields are encoded in a fixed order, and the four optional fields follow.
        // Optional fields are left out entirely when null, so the stream length depends on which
        // ones are present.
        var payload = TlvElement(TlvTags.digitalKeyIdTag, keyInfo.digitalKeyId).encode()
        payload += TlvElement(TlvTags.keyNameTag, keyInfo.keyName).encode()
        payload += TlvElement(TlvTags.vehicleIdTag, keyInfo.vehicleId).encode()
        payload += TlvElement(TlvTags.vehicleOemIdTag, keyInfo.vehicleOemId).encode()

        payload += TlvElement(TlvTags.keyAccessTag, keyInfo.keyAccess).encode()
        payload += TlvElement(TlvTags.vehiclePkTag, keyInfo.vehiclePk).encode()
        payload += TlvElement(TlvTags.notBeforeTag, keyInfo.notBefore).encode()
        payload += TlvElement(TlvTags.notAfterTag, keyInfo.notAfter).encode()

        keyInfo.oemData?.let { payload += TlvElement(TlvTags.oemDataTag, it).encode() }
        keyInfo.ownerCert?.let { payload += TlvElement(TlvTags.ownerCertTag, it).encode() }
        keyInfo.friendCert?.let { payload += TlvElement(TlvTags.friendCertTag, it).encode() }
        keyInfo.intermediateCert?.let { payload += TlvElement(TlvTags.intermediateCertTag, it).encode() }
        return payload
    }

    private fun hasEmptyIds(keyInfo: KeyInfo): Boolean {
        // Only zero-length arrays count as empty; their contents are not checked further.
        return keyInfo.digitalKeyId.contentEquals(ByteArray(0)) ||
                keyInfo.keyName.contentEquals(ByteArray(0)) || keyInfo.vehicleId.contentEquals(ByteArray(0))
    }

    private fun isCertMissing(keyInfo: KeyInfo): Boolean {
        // Key types other than 1 and 2 need no certificate here.
        return (keyInfo.keyType == 1 && keyInfo.ownerCert == null) ||
                (keyInfo.keyType == 2 && keyInfo.friendCert == null)
    }

    private fun hasEmptyKeyParams(keyInfo: KeyInfo): Boolean {
        return keyInfo.vehiclePk.contentEquals(ByteArray(0)) ||
                keyInfo.notBefore.contentEquals(ByteArray(0)) ||
                keyInfo.notAfter.contentEquals(ByteArray(0))
    }

    /**
     * Wraps one slice as a single command on top of DkaExecutor; storeDk uses each instance for
     * one transmit.
     */
    class StoreDkChunk(
        channel: Channel?,
        private val sequence: Int,
        private val isLast: Boolean,
        private val payload: ByteArray,
        callback: Scp03Executors.Scp03Sender?
    ) : DkaExecutor(callback, channel) {

        /**
         * The third command byte is 0x80 on the final slice and 0x00 otherwise, and the fourth
         * carries the sequence number. The result is 0 only when the last two response bytes are
         * 90 00. A response shorter than two bytes is reported as failure 1, with the raw bytes
         * kept.
         */
        fun transmit(): ExecuteResult {
            val isLastByte = if (isLast) 0x80.toByte() else 0x00.toByte()
            val command =
                byteArrayOf(TlvTags.headerClass, 0xE3.toByte(), isLastByte, sequence.toByte())
            val response = transmit(command, payload, 0)
            if (response.size < 2) {
                return ExecuteResult(response.copyOf(), 1)
            }
            val sw = response.copyOfRange(response.size - 2, response.size)
            return if (sw.contentEquals(swSuccessBytes)) {
                ExecuteResult(response.copyOf(), 0)
            } else {
                ExecuteResult(response.copyOf(), 1)
            }
        }
    }
}

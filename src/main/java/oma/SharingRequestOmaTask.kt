/*
 * Sends a sharing request to the secure element over an OMAPI channel and returns the data from
 * the final reply. buildRequestPayload concatenates eight TLVs taken from SharingRequestData.
 * requestIntermediateCert splits that payload into frames of at most 0xEF bytes and sends each one
 * through SharingRequestCommand with a rising block number and a last-frame flag. It stops with
 * null at the first rejected frame. Once isReady() has been checked, release() is called on every
 * return path.
 */
package oma

import android.content.Context
import android.se.omapi.Channel
import com.oplus.cardigitalkey.dkf.adpu.tlv.TlvElement
import com.oplus.cardigitalkey.utils.ByteUtils
import com.oplus.cardigitalkey.utils.Logger2
import com.oplus.cardigitalkey.utils.TlvTags

class SharingRequestOmaTask(context: Context, sharingRequestData: SharingRequestData) :
    BasicOmaTask(context) {
    companion object {
        private const val TAG = "ShareRequestOmaTask"
        private val okStatusWord = ByteUtils.intsToBytes(0x90, 0x00)
        /**
         * Largest data field per command; it stays below 0x100, so it fits the one-byte length
         * field written in transmit.
         */
        private const val MAX_CSR_MAX_SINGLE_FRAME_SIZE = 0xef
    }

    private val context: Context = context

    private val requestData:SharingRequestData = sharingRequestData
    fun requestIntermediateCert(): ByteArray? {
        if (!isReady()) {
            Logger2.error(TAG, "Init Failed")
            release()
            return null
        }

        val requestPayload = buildRequestPayload()

        var intermediateCertTlv = byteArrayOf()

        var dataSent = 0
        var leftSize = requestPayload.size
        var blockNum = 0

        while (leftSize > 0) {
            // For a 500-byte payload the frames are 239, 239 and 22 bytes with block numbers 0, 1
            // and 2. Only at dataSent = 478 does 478 + 239 reach 500, so only the third frame is
            // last. A payload of exactly 239 bytes goes out as one last frame.
            val isLastFrame = dataSent + MAX_CSR_MAX_SINGLE_FRAME_SIZE >= requestPayload.size
            val dataValidSize =
                if (isLastFrame) requestPayload.size - dataSent else MAX_CSR_MAX_SINGLE_FRAME_SIZE
            leftSize -= dataValidSize
            Logger2.error(TAG, "dataSent: $dataSent, datasize: $dataValidSize ")
            val result = SharingRequestCommand(
                getChannel(),
                isLastFrame,
                blockNum,
                requestPayload.copyOfRange(dataSent, dataSent + dataValidSize)
            ).transmit()
            if (result.result != DkaExecutor.SUCCESS) {
                Logger2.error(
                    TAG,
                    "sharing request failed with ${ByteUtils.toHex(result.data)}"
                )
                release()
                return null
            }
            if (isLastFrame) {
                // Only the last reply is kept, minus its two status bytes; replies to earlier
                // frames are checked for status and then dropped.
                intermediateCertTlv = result.data.copyOfRange(0, result.data.size - 2)
            }
            dataSent += dataValidSize
            blockNum++
        }
        release()
        Logger2.info(TAG, "intermediateCertTlv: ${ByteUtils.toHex(intermediateCertTlv)}")
        return intermediateCertTlv
    }

    private fun buildRequestPayload(): ByteArray {
        Logger2.info(
            TAG, "ShareRequest for shareType: ${requestData.sharerType}, " +
                    "ownerKeyId: ${ByteUtils.toHex(requestData.ownerKeyId)}, " +
                    "notBefore: ${ByteUtils.toHex(requestData.notBefore)}, " +
                    "notAfter: ${ByteUtils.toHex(requestData.notAfter)}, " +
                    "maxSharingNum: ${requestData.maxSharingNum}, " +
                    "friendAccess: ${ByteUtils.toHex(requestData.friendAccess)}, " +
                    "sharingEnd: ${ByteUtils.toHex(requestData.sharingEnd)}, " +
                    "intermediateCertCsr: ${ByteUtils.toHex(requestData.intermediateCertCsr)}"
        )
        val sharerType = TlvElement(TlvTags.sharerTypeTag(), ByteUtils.intsToBytes(requestData.sharerType))
        val keyId = TlvElement(TlvTags.keyIdTag(), requestData.ownerKeyId)
        val notBefore = TlvElement(TlvTags.notBeforeTag(), requestData.notBefore)
        val notAfter = TlvElement(TlvTags.notAfterTag(), requestData.notAfter)
        val maxNum = TlvElement(TlvTags.maxSharingNumTag(), ByteUtils.intsToBytes(requestData.maxSharingNum))
        val access = TlvElement(TlvTags.friendAccessTag(), requestData.friendAccess)
        val end = TlvElement(TlvTags.sharingEndTag(), requestData.sharingEnd)
        val csr = TlvElement(TlvTags.intermediateCertCsrTag(), requestData.intermediateCertCsr)
        // Field order is fixed as written; frames cut this byte stream at fixed offsets without
        // regard to TLV boundaries.
        return sharerType.encode() + keyId.encode() + notBefore.encode() + notAfter.encode() + maxNum.encode() + access.encode() + end.encode() + csr.encode()
    }

    /**
     * issue sharing request
     */
    class SharingRequestCommand(
        channel: Channel?,
        private val isLast: Boolean,
        private val blockNumber: Int,
        private val payload: ByteArray
    ) :
        DkaExecutor(null,channel) {
        /**
         * Builds a short APDU: CLA from TlvTags, INS 0x85, P1 0x80 on the last frame or 0x00
         * otherwise, P2 the low byte of the block number, Lc the frame length, then the data and a
         * trailing 0x00 as Le.
         */
        fun transmit(): ExecuteResult {
            val header = ByteArray(5)
            header[0] = TlvTags.cla()
            header[1] = 0x85.toByte()
            header[2] = (if (isLast) 0x80 else 0x00).toByte()
            header[3] = blockNumber.toByte()
            header[4] = payload.size.toByte()
            val headerAndData = header + payload + byteArrayOf(0x00)
            val res = transmitNaked(headerAndData)
            val l1 = res.size
            val body = res.copyOfRange(l1 - 2, l1)
            // Accepts status 90 00 or any status whose first byte is 0x61; anything else is
            // ADAPTER_NOT_MATCH. In both cases the full response, status bytes included, is
            // returned.
            if (!body.contentEquals(okStatusWord) && res[l1 - 2].toInt() != 0x61) {
                return ExecuteResult(res.clone(), ADAPTER_NOT_MATCH)
            }
            return ExecuteResult(res.clone(), SUCCESS)
        }
    }

    /**
     * Input for buildRequestPayload. sharerType and maxSharingNum go through
     * ByteUtils.intsToBytes, and the byte arrays are used as TLV values unchanged.
     */
    data class SharingRequestData(
        val sharerType: Int,
        val ownerKeyId: ByteArray,
        val notBefore: ByteArray,
        val notAfter: ByteArray,
        val maxSharingNum: Int,
        val friendAccess: ByteArray,
        val sharingEnd: ByteArray,
        val intermediateCertCsr: ByteArray
    )
}

/*
 * Writes a key-tracking response into the key attestation area of keyId in chunks of at most 200
 * bytes. It then raises a flag in a one-byte signaling bitmap by reading the byte, ORing in 8 and
 * writing it back. All writes go through SetOffsetExec and the read goes through
 * GetPrivateDataExec on the BasicOmaTask channel. Every failure after init calls deInit and
 * returns false.
 */
package app.cardkey.task

import android.content.Context
import apdu.exec.GetPrivateDataExec
import apdu.exec.SetOffsetExec
import com.oplus.cardigitalkey.dkf.adpu.tlv.TlvElement
import com.oplus.cardigitalkey.dkf.adpu.tlv.TlvElementList
import com.oplus.cardigitalkey.utils.ByteUtils
import com.oplus.cardigitalkey.utils.Logger2
import app.carkey.provider.Scp03Executors.Scp03Sender
import kotlin.experimental.or

class WriteReceiptTask(
    private val keyId: ByteArray,
    private val keyTrackResponse: ByteArray,
    private val keyAttOffset: ByteArray,
    private val bitmapOffset: Int,
    context: Context,
    listener: Scp03Sender?
) : BasicOmaTask(context, listener) {


    /**
     * Returns true only after every chunk and the bitmap write succeed. A failure partway through
     * the loop returns at once, and no undo of earlier chunks is attempted.
     */
    fun writeReceipt():Boolean
    {
        if (!isInitialized)
        {
            Logger2.debug(TAG, "Init Failed")
            return false
        }

        // keyAttOffset is read big-endian and must hold at least two bytes. For example, 0x01 0x00
        // gives 256.
        val keyAttOffsetInt = keyAttOffset[0].toUByte().toInt() * 256 + keyAttOffset[1].toUByte().toInt()
        var sentBytes = 0
        var bytesLeft = keyTrackResponse.size

        // write the response in chunks of at most 200 bytes
        while (bytesLeft != 0)
        {
            val sendStep = if (bytesLeft > 200)
            {
                200
            }
            else
            {
                bytesLeft
            }

            // Each chunk is sent as a TLV list, with tag 50 holding keyId followed by tag 4B
            // holding the chunk.
            val keyIdTlv = TlvElement(ByteUtils.hexToBytes("50"), keyId)
            val sendDataTlv = TlvElement(
                ByteUtils.hexToBytes("4B"),
                keyTrackResponse.copyOfRange(sentBytes,
                    sentBytes + sendStep
                )
            )
            val sendData = TlvElementList(mutableListOf(keyIdTlv, sendDataTlv)).encode()
            // The offset is encoded in two bytes, so base plus sentBytes must fit that width.
            val curOffset = ByteUtils.intToBytes(sentBytes + keyAttOffsetInt, 2)

            val setOffsetExecuteResult = SetOffsetExec(sendData, curOffset, callback, channel)
                .execute()

            if (setOffsetExecuteResult.result != 0)
            {
                Logger2.error(TAG, "Write receipt to key att field failed!!")
                deInit()
                return false
            }

            sentBytes += sendStep
            bytesLeft = keyTrackResponse.size - sentBytes
        }

        // Reads the single bitmap byte at bitmapOffset for keyId.
        val getPrivateDataExecuteResult = GetPrivateDataExec(
            keyId, bitmapOffset, 1, callback, channel
        ).execute()

        if (getPrivateDataExecuteResult.result != 0)
        {
            Logger2.error(TAG, "Get signaling bitmap failed!!")
            deInit()
            return false
        }

        // set bit 3 of the signaling bitmap
        val curBitmap = getPrivateDataExecuteResult.data[0] or 8

        // Uses the same TLV layout as the chunks but carries the updated byte, which is written
        // back at bitmapOffset.
        val keyIdTlv = TlvElement(ByteUtils.hexToBytes("50"), keyId)
        val sendDataTlv = TlvElement(ByteUtils.hexToBytes("4B"), byteArrayOf(curBitmap))
        val sendData = (TlvElementList(mutableListOf(keyIdTlv, sendDataTlv)).encode())
        val bitmapOffsetBytes = ByteUtils.intToBytes(bitmapOffset, 2)

        val getSetOffsetExecuteResult = SetOffsetExec(
            sendData, bitmapOffsetBytes, callback, channel!!).execute()

        if (getSetOffsetExecuteResult.result != 0)
        {
            Logger2.error(TAG, "Set signaling bitmap failed!!")
            deInit()
            return false
        }
        Logger2.debug(TAG, "Set receipt success!!")
        deInit()
        return true
    }

    companion object
    {
        private const val TAG = "WriteReceiptTask"
    }

}

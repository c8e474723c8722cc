/*
 * Clears one friend's bit in a secure-element slot bitmap and then sets bit 0 of the signaling
 * bitmap for the endpoint's key id. clearSlotId runs two read-modify-write rounds. In each round,
 * GetPrivateDataExec reads a byte, the byte is changed in memory, wrapped in a TLV list and
 * written back with SetOffsetExec. Both commands use the channel and callback inherited from
 * BasicOmaTask. A failed step stops the sequence, so the slot bit can end up cleared with the
 * signaling bit still unset.
 */
package app.cardkey.task

import android.content.Context
import app.carkey.provider.Scp03Executors
import apdu.exec.DkaExecutor
import apdu.exec.GetPrivateDataExec
import apdu.exec.SetOffsetExec
import com.oplus.cardigitalkey.dkf.adpu.tlv.TlvElement
import com.oplus.cardigitalkey.dkf.adpu.tlv.TlvElementList
import com.oplus.cardigitalkey.dkf.storage.CarKeyEndpoint
import com.oplus.cardigitalkey.utils.ByteUtils
import com.oplus.cardigitalkey.utils.Logger2

/**
 * clear slot id of a friend and set the signaling bit.
 *
 */
class ClearSlotIdTask(private var endpoint: CarKeyEndpoint, private var slotId: Int, context: Context,
                      callback: Scp03Executors.Scp03Sender?) : BasicOmaTask(context, callback) {
    /**
     * Returns true only when both writes succeed. Every exit after the initialization check calls
     * deInit first, but an uninitialized task returns false without calling it.
     */
    fun clearSlotId(): Boolean {
        if (!isInitialized) {
            Logger2.debug(TAG, "Init Failed")
            return false
        }

        // Slot 0 is refused, so this task never clears bit 0 of the slot bitmap.
        if (slotId < 1 || slotId > 7) { // 1..7 for friend
            Logger2.error(TAG, "slot id is only ranged 1..7 for friend")
            deInit()
            return false
        }

        if (endpoint.keyId == null) {
            Logger2.error(TAG, "Key Id null")
            deInit()
            return false
        }

        val readSignalingSlotGroupIndex = ByteUtils.intsToBytes(0, 0)
        val readSignalingBitMap = ByteUtils.intsToBytes(0, 1)

        // The first sigBits entry gives the slot bitmap's offset. It is read as an unsigned int
        // and written back as raw bytes.
        val slotIdBitmapIndex = endpoint.mailBoxMapping.sigBits[0]
        if (slotIdBitmapIndex == null) { // get slot id bitmap index
            Logger2.error(TAG, "sig bitmap null, return")
            deInit()
            return false
        }

        // get slot id bitmap first
        val slotIdBitmapResponse: DkaExecutor.ExecuteResult = GetPrivateDataExec(endpoint.keyId!!,
            ByteUtils.bytesToUnsignedInt(slotIdBitmapIndex), 1, callback, channel).execute()
        if (slotIdBitmapResponse.result != 0) {
            Logger2.error(TAG, "Get slot id bitmap failed!!")
            deInit()
            return false
        }

        // clear friend slot bit
        val newSlotIdBitmap = (slotIdBitmapResponse.data[0].toInt() and (1 shl slotId).inv()).toByte()

        // set to bytes
        val clearFriendSlotTlvElements = TlvElementList(
            mutableListOf(
                TlvElement(ByteUtils.hexToBytes("50"), endpoint.keyId!!),
                TlvElement(ByteUtils.hexToBytes("4B"), byteArrayOf(newSlotIdBitmap))
            )
        )

        // The written byte keeps all other bits of the byte that was read. For example, slotId 3
        // and a read byte of 0xFF give 0xFF and not 0x08, which is 0xF7. Tag 50 carries the key id
        // and tag 4B carries the one-byte bitmap.
        val setFriendSlotResponse = SetOffsetExec(clearFriendSlotTlvElements.encode(),
            slotIdBitmapIndex, callback, channel).execute()
        if (setFriendSlotResponse.result != 0) {
            Logger2.error(TAG, "Clear slot id by index failed!!")
            deInit()
            return false
        }

        // Get signaling slot bitmap
        val signalingBitmapResponse = GetPrivateDataExec(endpoint.keyId!!,
            ByteUtils.bytesToUnsignedInt(readSignalingSlotGroupIndex), 1, callback, channel).execute()

        // The signaling bitmap is read from offset zero, and only bit 0 is then set. For example,
        // 0x04 becomes 0x05, and an odd byte is written back unchanged.
        if (signalingBitmapResponse.result != 0) {
            Logger2.error(TAG, "Get signaling bitmap failed!!")
            deInit()
            return false
        }

        // handle signaling
        // set signaling slot
        val newSignalingBitMap: Int = signalingBitmapResponse.data[0].toInt() or 1

        // set signaling bit
        val clearFriendSignalingElements = TlvElementList(
            mutableListOf(
                TlvElement(ByteUtils.hexToBytes("50"), endpoint.keyId!!),
                TlvElement(ByteUtils.hexToBytes("4B"), byteArrayOf(newSignalingBitMap.toByte()))
            )
        )

        // set to device
        if (SetOffsetExec(clearFriendSignalingElements.encode(), readSignalingSlotGroupIndex,
                callback, channel!!).execute().result != 0) {
            Logger2.error(TAG, "Set signaling bitmap failed!!")
            deInit()
            return false
        }

        Logger2.debug(TAG, "Clear slot id success!!")
        deInit()
        return true
    }

    companion object {
        private const val TAG = "ClearSlotIdTask"
    }
}

/*
 * Reads one slot identifier from a key endpoint's private mailbox. `sigBits[0]` through
 * `sigBits[2]` mark the starts of a bitmap and of an identifier list and the end of that list. The
 * bitmap is read first, and the identifier is read only when the bit for `slotIndex` is set.
 * Results carry 0 for success, 1 for failure and 2 for an unset or invalid slot bit, and each
 * return after the initialization check calls `deInit()` first.
 */
package app.cardkey.task

import android.content.Context
import app.carkey.provider.Scp03Executors
import apdu.exec.GetPrivateDataExec
import com.oplus.cardigitalkey.dkf.storage.CarKeyEndpoint
import com.oplus.cardigitalkey.utils.ByteUtils
import com.oplus.cardigitalkey.utils.Logger

/**
 * Task for getting Slot Id.
 *
 * @param endpoint the CarKeyEndpoint
 * @param slotIndex the slot index
 */
internal class GetSlotIdTask(
    private val endpoint: CarKeyEndpoint,
    private val slotIndex: Int,
    context: Context,
    callback: Scp03Executors.Scp03Sender?
) : BasicOmaTask(context, callback) {

    companion object {
        private const val TAG = "GetSlotIdTask"
    }

    /**
     * `data` is non-null only when `result` is 0.
     */
    data class GetSlotIdResult(
        val data: ByteArray?,
        val result: Int
    )

    /**
     * Get the slot id from the carkey.
     *
     * @return GetSlotIdResult the slot id result
     */
    fun getSlotId(): GetSlotIdResult {
        if (!isInitialized) {
            Logger.error(TAG, "Init Failed")
            return GetSlotIdResult(null, 1)
        }
        /**
         * Eight slots are allowed because they map onto the bits of a single bitmap byte.
         */
        if (slotIndex < 0 || slotIndex > 7) {
            Logger.error(TAG, "slot id is only ranged 0..7, return")
            deInit()
            return GetSlotIdResult(null, 1)
        }
        if (endpoint.keyId == null) {
            Logger.error(TAG, "Key Id null")
            deInit()
            return GetSlotIdResult(null, 1)
        }
        val counterNumber = ByteUtils.intsToBytes(0, 1)
        val counterSum = ByteUtils.intsToBytes(0, 2)
        val usageLabels = ByteUtils.intsToBytes(0, 50)
        val privateMailBox = endpoint.mailBoxMapping
        val sigBits0 = privateMailBox.sigBits[0]
        val sigBits1 = privateMailBox.sigBits[1]
        val sigBits2 = privateMailBox.sigBits[2]
        if (sigBits0 != null && sigBits1 != null && sigBits2 != null) {
            val idListLen = (ByteUtils.bytesToUnsignedInt(sigBits2)
                    - ByteUtils.bytesToUnsignedInt(sigBits1))
            Logger.debug(TAG, "slot id list length = $idListLen")
            // The identifier list is split evenly into eight slots. For example, offsets 0x10,
            // 0x11 and 0x91 give a list length of 128, an identifier length of 16 and a bitmap
            // length of 1.
            val idLen = idListLen / 8
            Logger.debug(TAG, "slot id length = $idLen")
            var bitmapLen = (ByteUtils.bytesToUnsignedInt(sigBits1)
                    - ByteUtils.bytesToUnsignedInt(sigBits0))
            if (bitmapLen > 0xEF) bitmapLen = 0xEF
            val slotIdBitmapResult = GetPrivateDataExec(
                this.endpoint.keyId!!,
                ByteUtils.bytesToUnsignedInt(sigBits0),
                bitmapLen,
                callback,
                channel
            ).execute()
            if (slotIdBitmapResult.result != 0) {
                Logger.error(TAG, "get slot id bitmap from private mailbox failed!!")
                deInit()
                return GetSlotIdResult(null, 1)
            }
            Logger.debug(TAG, "slot id bitmap: ${ByteUtils.toHex(slotIdBitmapResult.data!!)}")
            // Bit `slotIndex` of the first bitmap byte, counted from the least significant bit.
            // For slot 3 and byte 0x0A (00001010), shifting by 3 gives 1 and masking gives 1, so
            // the bit is set.
            val isBitSet: Int = 1 and (slotIdBitmapResult.data!![0].toInt() shr this.slotIndex)
            // The bitmap response must be exactly one byte; a longer or shorter one is treated
            // like an unset bit and gives result 2.
            if (slotIdBitmapResult.data.size == 1 && isBitSet == 1) {
                val slotIdLen = if (idLen > 0xEF) 0xEF else idLen
                // The slot's identifier starts `idLen * slotIndex` bytes into the list. With the
                // numbers above, slot 3 is at 0x11 + 48 = 0x41.
                val slotIdOffset = (ByteUtils.bytesToUnsignedInt(sigBits1)
                        + idLen * this.slotIndex)
                val slotIdResult = GetPrivateDataExec(
                    endpoint.keyId!!,
                    slotIdOffset,
                    slotIdLen,
                    callback,
                    channel
                ).execute()
                Logger.debug(TAG, "slot id = ${ByteUtils.toHex(slotIdResult.data!!)}")
                if (slotIdResult.result != 0) {
                    Logger.error(TAG, "get slot id from private mailbox failed!!")
                    deInit()
                    return GetSlotIdResult(null, 1)
                }
                deInit()
                // A copy of the response bytes is returned rather than the array itself.
                return GetSlotIdResult(slotIdResult.data!!.clone(), 0)
            }
            Logger.error(TAG, "slot id bit invalid ")
            deInit()
            return GetSlotIdResult(null, 2)
        }
        Logger.error(TAG, "sig bits null, return")
        deInit()
        return GetSlotIdResult(null, 1)
    }
}

/*
 * Has the secure element run a remote keyless entry command and returns its signature and applet
 * random. executeRke checks readiness, then concatenates three TLVs (key id, RKE command, vehicle
 * random) and sends them through RkeExecutor with INS 0x86. On a 9000 reply it releases the task,
 * parses the remaining bytes as a flat TLV list and returns null unless both wanted values were
 * found. Every path releases the task before returning.
 */
package oma

import android.content.Context
import android.se.omapi.Channel
import com.oplus.cardigitalkey.dkf.adpu.tlv.TlvElement
import com.oplus.cardigitalkey.dkf.adpu.tlv.TlvElementList
import com.oplus.cardigitalkey.utils.ByteUtils
import com.oplus.cardigitalkey.utils.Logger2
import com.oplus.cardigitalkey.utils.TlvTags

class RkeOmaTask(
    private val context: Context,
    private val digitalKeyId: ByteArray,
    private val rkeCommand: ByteArray,
    private val vehicleRandom: ByteArray
) :
    BasicOmaTask(
        context,
        null
    ) {
    companion object {
        private val successSw = ByteUtils.intsToBytes(0x90, 0x00)
    }

    /**
     * Both fields start null and are filled while parsing. executeRke returns an instance only
     * when both are non-null.
     */
    data class RkeResult(var rkeSignature: ByteArray?, var appletRandom: ByteArray?)

    fun executeRke(): RkeResult? {
        if (!isReady()) {
            Logger2.e("RkeOmaTask", "Init Failed")
            release()
            return null
        }
        Logger2.i(
            "RkeOmaTask",
            "Rke for digitalKeyId: ${ByteUtils.toHex(digitalKeyId)}, rkeCommand: ${ByteUtils.toHex(rkeCommand)}, vehicleRandom: ${ByteUtils.toHex(vehicleRandom)}"
        )

        /**
         * The TLVs are concatenated in a fixed order: key id, RKE command, then vehicle random.
         */
        val command =
            TlvElement(TlvTags.digitalKeyIdTag, digitalKeyId).encode() +
                    TlvElement(TlvTags.rkeCommandTag, rkeCommand).encode() +
                    TlvElement(TlvTags.vehicleRandomTag, vehicleRandom).encode()
        val result =
            RkeExecutor(getChannel(), command).execute()

        if (result.result != 0) {
            Logger2.e(
                "RkeOmaTask", "Rke failed with ${ByteUtils.toHex(result.data)}"
            )
            release()
            return null
        }

        release()

        // Strip the trailing status word before parsing
        val rkeTlv = TlvElementList(result.data.copyOfRange(0, result.data.size - 2))

        /**
         * Unlike the key listing, the reply is read as a sequence of top-level TLVs, not as one
         * element with children.
         */
        val rkeResult = RkeResult(null, null)

        /**
         * Other tags are ignored, null entries are skipped, and if a tag repeats, the later value
         * replaces the earlier one.
         */
        val list = rkeTlv.elements
        for (ele in list) {
            ele ?: continue
            val tag = ele.tag
            val value = ele.value

            if (tag.contentEquals(TlvTags.rkeSignatureTag)) {
                value?.let {
                    rkeResult.rkeSignature = it
                    Logger2.i("RkeOmaTask", "signature: ${ByteUtils.toHex(it)}")
                }
            } else if (tag.contentEquals(TlvTags.appletRandomTag)) {
                value?.let {
                    rkeResult.appletRandom = it
                    Logger2.i("RkeOmaTask", "appletRandom: ${ByteUtils.toHex(it)}")
                }
            }
        }

        /**
         * If either the signature or the applet random is missing, the whole call counts as a
         * failure, even though the status word was 9000.
         */
        if (rkeResult.rkeSignature == null || rkeResult.appletRandom == null) {
            return null
        }
        return rkeResult
    }

    class RkeExecutor(
        channel: Channel?,
        private val payLoad: ByteArray
    ) : DkaExecutor(
        null,
        channel
    ) {
        /**
         * Builds INS 0x86 with P1 and P2 both 0x00, Lc set to the payload size as one byte, and Le
         * 0x00. A 20-byte payload gives Lc 0x14.
         */
        fun execute(): ExecuteResult {
            // CLA INS P1 P2 Lc, payload, Le
            val command =
                byteArrayOf(TlvTags.cla, 0x86.toByte(), 0x00, 0x00, payLoad.size.toByte()) + payLoad + byteArrayOf(
                    0x00
                )
            val commandResponse = transmitNaked(command)

            val sw = commandResponse.copyOfRange(
                commandResponse.size - 2, commandResponse.size
            )
            return if (sw.contentEquals(successSw)) {
                ExecuteResult(
                    commandResponse.copyOf(), 0
                )
            } else {
                ExecuteResult(
                    commandResponse.copyOf(), 1
                )
            }
        }
    }
}

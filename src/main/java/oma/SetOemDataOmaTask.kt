/*
 * Sends OEM data for a digital key to a secure element over an OMAPI channel. setOemData checks
 * the base task's readiness and that both inputs are non-empty, then builds a TLV payload with the
 * key ID element first and the OEM data element second. It passes that payload, the channel and
 * the optional SCP03 sender to the nested executor, which sends one command and maps the
 * response's trailing status word to a result code. Each return path of setOemData calls release()
 * first.
 */
package oma

import android.content.Context
import android.se.omapi.Channel
import com.oplus.cardigitalkey.dkf.adpu.tlv.TlvElement
import com.oplus.cardigitalkey.utils.ByteUtils
import com.oplus.cardigitalkey.utils.Logger2
import com.oplus.cardigitalkey.utils.TlvTags
import app.carkey.provider.Scp03Executors.Scp03Sender

class SetOemDataOmaTask(
    private val context: Context,
    private val keyId: ByteArray,
    private val oemData: ByteArray,
    private val listener: Scp03Sender?
) :
    BasicOmaTask(
        context,
        listener
    ) {
    companion object {
        /**
         * Success status word; execute compares the last two response bytes against it.
         */
        private val successSw = ByteUtils.intsToBytes(0x90, 0x00)
    }

    fun setOemData(): Boolean {
        if (!isReady()) {
            Logger2.e("SetOemDataOmaTask", "Init Failed")
            release()
            return false
        }

        if (keyId.isEmpty() || oemData.isEmpty()) {
            Logger2.e("SetOemDataOmaTask", "input parameters empty")
            release()
            return false
        }

        Logger2.i(
            "SetOemDataOmaTask",
            "modify oem data for keyId: ${ByteUtils.toHex(keyId)}, oemData: ${ByteUtils.toHex(oemData)}"
        )

        val command = TlvElement(TlvTags.digitalKeyIdTag, keyId).encode() +
                TlvElement(TlvTags.oemDataTag, oemData).encode()

        val result =
            SetOemDataExecutor(
                getChannel(),
                command,
                listener
            ).execute()

        Logger2.i("SetOemDataOmaTask", "SetOemDataExecutor result: ${ByteUtils.toHex(result.data)}")

        release()
        // True only for result code 0, which execute sets only when the response ends in 90 00.
        return result.result == 0
    }

    class SetOemDataExecutor(
        channel: Channel?,
        private val payload: ByteArray,
        scp03Sender: Scp03Sender?
    ) : DkaExecutor(
        scp03Sender,
        channel
    ) {
        fun execute(): ExecuteResult {
            // CLA INS P1 P2; length and payload are appended by transmit3
            val command =
                byteArrayOf(TlvTags.cla, 0x7E.toByte(), 0x00, 0x00)
            val commandResponse = transmit(command, payload, 0)
            // A response shorter than two bytes has no status word, so an empty or one-byte
            // response yields code 1.
            if (commandResponse.size < 2) {
                return ExecuteResult(commandResponse.copyOf(), 1)
            }

            // For example, a response ending in 6A 80 gives sw 6A80, which does not match
            // successSw, so the result code is 1.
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

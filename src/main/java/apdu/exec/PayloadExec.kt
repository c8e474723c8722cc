/*
 * Sends a complete, caller-built command through transmitNaked instead of transmit2, logging it in
 * hex first, and returns a copy of the reply with status 0 for a trailing 90 00, else 1.
 */
package apdu.exec

import android.se.omapi.Channel
import app.carkey.provider.Scp03Executors.Scp03Sender
import com.oplus.cardigitalkey.utils.ByteUtils
import com.oplus.cardigitalkey.utils.Logger2

internal class PayloadExec: DkaExecutor {
    private val commandApdu: ByteArray

    companion object {
        private val TAG = PayloadExec::class.java.simpleName
    }

    constructor(session: Scp03Sender?, channel: Channel?, commandApdu: ByteArray): super(session, channel) {
        this.commandApdu = commandApdu
    }

    override fun execute(): ExecuteResult {
        Logger2.instance.debug(TAG, "Payload: " + ByteUtils.toHex(commandApdu))
        val response = transmitNaked(commandApdu)
        // A reply shorter than two bytes counts as failure.
        val ret = if (response.size > 1 && response[response.size - 2] == 0x90.toByte() && response[response.size - 1] == 0x00.toByte()) {
            0
        } else {
            1
        }
        return ExecuteResult(response.copyOf(), ret)
    }
}

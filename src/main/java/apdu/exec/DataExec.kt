/*
 * Sends the stored data as one command with instruction 0x72 and reports status 0 when the reply
 * ends in 90 00, otherwise 1.
 */
package apdu.exec

import android.se.omapi.Channel
import app.carkey.provider.Scp03Executors.Scp03Sender
import com.oplus.cardigitalkey.utils.TlvTags

internal class DataExec: DkaExecutor {
    private var data: ByteArray

    constructor(data: ByteArray, session: Scp03Sender?, channel: Channel?) : super(session, channel) {
        this.data = data
    }

    override fun execute(): ExecuteResult {
        val source = transmit2(TlvTags.cla, 0x72.toByte(), 0, 0, data,
            null, true
        )

        val ret: Int
        ret = if (source.size > 1 && source[source.size - 2] == 0x90.toByte() && source[source.size - 1] == 0x00.toByte()) {
            0
        } else {
            1
        }
        // On failure the whole reply, status word included, is copied back; on success the two
        // status bytes are cut off, so a 5-byte reply yields 3 bytes.
        if (ret != 0) {
            return ExecuteResult(source.copyOf(), ret)
        }
        return ExecuteResult(source.copyOfRange(0, source.size - 2), ret)
    }
}

/*
 * Writes the whole buffer with instruction 0xD0 in chunks of at most 0xEF bytes, each chunk's
 * start offset carried big-endian in P1 and P2. It stops at the first reply that is not exactly 90
 * 00 and returns that reply with status 1. Otherwise it returns the last reply with status 0.
 */
package apdu.exec

import android.se.omapi.Channel
import app.carkey.provider.Scp03Executors.Scp03Sender
import com.oplus.cardigitalkey.utils.TlvTags

internal class WriteBufferExec: DkaExecutor {
    private var buffer: ByteArray
    constructor(buffer: ByteArray, session: Scp03Sender?, channel: Channel?) : super(session, channel) {
        this.buffer = buffer
    }

    override fun execute(): ExecuteResult {
        // An empty buffer sends nothing and returns an empty array with status 0.
        var source: ByteArray = ByteArray(0)
        var offset = 0
        var dataToWrite: Int = buffer.size
        // dataToWrite serves as the chunk size and is reset to the bytes still left after each
        // send; for example, 300 bytes go out as 239 then 61.
        while (0 != dataToWrite) {
            // Write at most 0xEF bytes per command
            if (dataToWrite > 0xef) {
                dataToWrite = 0xef
            }
            val up = TlvTags.cla
            val p1: Char = (offset shr 8 and 0xff).toChar()
            val p2: Char = (offset and 0xff).toChar()
            val data = buffer.copyOfRange(offset, offset + dataToWrite)
            source = transmit2(
                up,
                0xD0.toByte(),
                p1.code.toByte(),
                p2.code.toByte(),
                data
            )
            offset += dataToWrite
            dataToWrite = buffer.size - offset
            if (source.size != 2 || source[0] != 0x90.toByte() || source[1] != 0x00.toByte()) {
                return ExecuteResult(source, 1)
            }
        }

        return ExecuteResult(source, 0)
    }
}

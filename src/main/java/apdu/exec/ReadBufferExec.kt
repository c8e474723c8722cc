/*
 * Reads mSize bytes from the card in chunks, each a 0xB0 command whose P1 and P2 carry the current
 * offset and whose body is a TLV with tag 0x80 holding the chunk length. Chunks are appended in
 * order with their status words removed. The first bad reply ends the loop and is returned as is
 * with status 1.
 */
package apdu.exec

import android.se.omapi.Channel
import app.carkey.provider.Scp03Executors.Scp03Sender
import com.oplus.cardigitalkey.dkf.adpu.tlv.TlvElement
import com.oplus.cardigitalkey.utils.ByteUtils
import com.oplus.cardigitalkey.utils.Logger2
import com.oplus.cardigitalkey.utils.TlvTags

internal class ReadBufferExec: DkaExecutor {
    private val mSize: Int

    companion object {
        private const val TAG = "ReadBufferExec"
    }

    constructor(size: Int, session: Scp03Sender?, channel: Channel?) : super(session, channel) {
        mSize = size
    }

    override fun execute(): ExecuteResult {
        var responseAll: ByteArray = ByteArray(0)
        var dataToRead: Int = mSize
        var offset = 0
        Logger2.instance.debug(TAG, "ReadBufferExec mSize = " + dataToRead)
        // With mSize 0 no command is sent and an empty result with status 0 comes back.
        while (0 != dataToRead) {
            // Read at most 0xEF bytes per command
            var chunkSize = dataToRead
            if (chunkSize > 0xef) {
                chunkSize = 0xef
            }
            Logger2.instance.debug(TAG, "ReadBufferExec dataToRead = " + chunkSize)
            // The offset is split big-endian over P1 and P2; offset 0x1DE gives P1 0x01 and P2
            // 0xDE.
            val p1: Char = (offset shr 8 and 0xff).toChar()
            val p2: Char = (offset and 0xff).toChar()
            val data = TlvElement(ByteUtils.intsToBytes(0x80), ByteUtils.intsToBytes(chunkSize)).encode()
            val response = transmit2(TlvTags.cla, 0xB0.toByte(), p1.code.toByte(), p2.code.toByte(), data, 0)
            offset += chunkSize
            // Example: mSize 500 is read as 239, 239, then 22 bytes.
            dataToRead = mSize - offset
            // A reply must be exactly the chunk length plus two status bytes; a shorter one counts
            // as failure even when it ends in 90 00.
            if (response.size != chunkSize + 2 || response[response.size - 2] != 0x90.toByte() || response[response.size - 1] != 0x00.toByte()) {
                Logger2.instance.debug(TAG, "readbuff fail")
                return ExecuteResult(response, 1)
            }
            responseAll = responseAll +  response.copyOfRange(0, response.size - 2)
        }

        return ExecuteResult(responseAll, 0)
    }
}

/*
 * Sends instruction 0x7A with offset[0] and offset[1] as P1 and P2 and keyId as the body, then
 * returns a copy of the reply.
 */
package apdu.exec

import android.se.omapi.Channel
import app.carkey.provider.Scp03Executors.Scp03Sender
import com.oplus.cardigitalkey.utils.TlvTags

internal class SetOffsetExec: DkaExecutor {
    private var keyId: ByteArray?
    private var offset: ByteArray

    constructor (
        keyId: ByteArray?,
        offset: ByteArray,
        session: Scp03Sender?,
        channel: Channel?
    ) : super(session, channel) {
        this.keyId = keyId
        this.offset = offset
    }

    override fun execute(): ExecuteResult {
        val up = TlvTags.cla
        // keyId goes out raw, with no TLV tag, and a null keyId is passed on to transmit2 as it
        // is.
        val data: ByteArray? = keyId
        val source = transmit2(
            up, 0x7A.toByte(),
            offset[0],
            offset[1], data, null, true
        )
        // Success needs a reply of exactly 90 00; any extra bytes give status 1.
        val ret: Int = if (source.size == 2 && source[0] == 0x90.toByte() && source[1] == 0x00.toByte()) {
            0
        } else {
            1
        }
        return ExecuteResult(source.copyOf(), ret)
    }
}

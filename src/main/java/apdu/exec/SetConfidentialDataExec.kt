/*
 * Wraps keyId in a TLV element with tag 0x50, sends it through transmit2 together with the first
 * two offset bytes, and reports success only when the response ends in status word 90 00.
 */
package apdu.exec

import android.se.omapi.Channel
import app.carkey.provider.Scp03Executors.Scp03Sender
import com.oplus.cardigitalkey.dkf.adpu.tlv.TlvElement
import com.oplus.cardigitalkey.utils.ByteUtils
import com.oplus.cardigitalkey.utils.Logger2
import com.oplus.cardigitalkey.utils.TlvTags

internal class SetConfidentialDataExec: DkaExecutor {
    private var keyId: ByteArray
    private var offset: ByteArray

    constructor(
        keyId: ByteArray,
        offset: ByteArray,
        channel: Channel?,
        session: Scp03Sender?
    ) : super(session, channel) {
        this.keyId = keyId
        this.offset = offset
    }

    override fun execute(): ExecuteResult {
        Logger2.instance.debug("SetConfidentialDataExec","SetConfidentialDataExec")
        val data = TlvElement(ByteUtils.intsToBytes(0x50), keyId).encode()
        // offset must hold at least two bytes, or indexing throws before anything is sent.
        val response = transmit2(TlvTags.cla, 0x7C.toByte(), offset[0], offset[1], data)
        // A response shorter than two bytes counts as failure; one ending 6A 80 also fails.
        val respStatus: Boolean = (response.size >= 2 && response[response.size - 2] == 0x90.toByte() && response[response.size - 1] == 0x00.toByte())
        val ret: Int = if (respStatus) {
            0
        } else {
            Logger2.instance.error("SetConfidentialDataExec","SetConfidentialDataExec failed")
            1
        }
        // The raw response is returned either way, with code 0 on success and 1 otherwise.
        return ExecuteResult(response, ret)
    }
}

/*
 * Reads a slice of stored data for a key. execute encodes the key id and length as TLV data and
 * puts the offset into P1-P2. It sends the command through transmit2, so the command is wrapped
 * when a session is set. On a 90 00 reply the status word is stripped and the remaining bytes are
 * returned with result 0.
 */
package apdu.exec

import android.se.omapi.Channel
import app.carkey.provider.Scp03Executors.Scp03Sender
import com.oplus.cardigitalkey.dkf.adpu.tlv.TlvElement
import com.oplus.cardigitalkey.dkf.adpu.tlv.TlvElementList
import com.oplus.cardigitalkey.utils.ByteUtils
import com.oplus.cardigitalkey.utils.ClaUtil
import com.oplus.cardigitalkey.utils.Logger2

internal class GetPrivateDataExec(private val keyId: ByteArray, private val offset: Int, private val length: Int
                                       , sender: Scp03Sender?, channel: Channel?): DkaExecutor(
    sender,
    channel
) {

    override fun execute(): ExecuteResult {
        Logger2.debug("GetPrivateDataExec",
            "GetPrivateDataExec 1 -- enter length=$length, offset=$offset keyId=" + ByteUtils.toHex(keyId)
        )
        // Tag 0x50 carries keyId, and tag 0x80 carries the length encoded by
        // ByteUtils.intToBytes(length, 1), so length is expected to fit in one byte.
        val boxRequest = TlvElementList(
            mutableListOf(
                TlvElement(ByteUtils.hexToBytes("50"), keyId),
                TlvElement(ByteUtils.hexToBytes("80"), ByteUtils.intToBytes(length, 1))
            )
        )
        val boxRequestBytes: ByteArray = boxRequest.encode()
        // The offset is split big-endian over P1 and P2: offset 300 gives P1 1 and P2 44 (0x2C).
        // Only the low 16 bits are kept, so offset 65536 becomes P1 0, P2 0.
        val p1: Byte = (offset/256%256).toByte()
        val p2: Byte = (offset%256).toByte()
        val response = transmit2(ClaUtil.claStandard(), 0x78.toByte(), p1, p2, boxRequestBytes, 0.toByte(), true)
        Logger2.debug("GetPrivateDataExec", "GetPrivateDataExec 3 -- enter response.size=" + response!!.size)
        val responseLength = response.size
        return if (response.size > 1 && response[responseLength - 2] == 0x90.toByte()
            && response[responseLength - 1] == 0x00.toByte()
        ) {
            ExecuteResult(response.copyOfRange(0, response.size - 2), 0)
        } else {
            ExecuteResult(response.copyOf(), 1)
        }
    }
}

/*
 * Deletes a CA instance by sending command 0x3A with one TLV under tag 0x42. Its value is the full
 * DER encoding of the UTF8String identifier, so it includes the string's own tag and length bytes.
 */
package apdu.exec

import android.se.omapi.Channel
import app.carkey.provider.Scp03Executors.Scp03Sender
import com.oplus.cardigitalkey.dkf.adpu.tlv.TlvElement
import com.oplus.cardigitalkey.dkf.adpu.tlv.TlvElementList
import com.oplus.cardigitalkey.utils.ByteUtils
import com.oplus.cardigitalkey.utils.Logger2
import com.oplus.cardigitalkey.utils.TlvTags
import org.bouncycastle.asn1.DERUTF8String

/**
 *
 * 删除证书颁发instance
 */
internal class DeleteCaExec(
    private val mInstanceCaIdentifier: DERUTF8String,
    scp03Sender: Scp03Sender?,
    channel: Channel?
) : DkaExecutor(scp03Sender, channel) {
    override fun execute(): ExecuteResult {
        val tlv = TlvElementList()
        tlv.add(TlvElement(ByteUtils.intsToBytes(0x42), mInstanceCaIdentifier.encoded))
        Logger2.debugApdu(TAG, tlv.toString())
        val data = transmit2(
            TlvTags.cla,
            0x3A.toByte(), 0x00, 0x00, tlv.encode()
        )
        // Only an exact two-byte 90 00 reply counts as success; a reply that carries data before
        // the status word is reported as status 1.
        return if (data.size == 2 && data[0].toInt() == -112 && data[1].toInt() == 0) {
            ExecuteResult(data.clone(), 0)
        } else ExecuteResult(data.clone(), 1)
    }

    companion object {
        private const val TAG = "DeleteCaExec"
    }
}

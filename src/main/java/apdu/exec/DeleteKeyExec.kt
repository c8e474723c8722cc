/*
 * Deletes a key by sending command 0x74 with the identifier under TLV tag 0x50, and it passes true
 * as the final transmit2 flag.
 */
package apdu.exec

import android.se.omapi.Channel
import app.carkey.provider.Scp03Executors.Scp03Sender
import com.oplus.cardigitalkey.dkf.adpu.tlv.TlvElement
import com.oplus.cardigitalkey.utils.ByteUtils
import com.oplus.cardigitalkey.utils.TlvTags

/**
 *
 * 删除密钥
 *
 */
internal class DeleteKeyExec(private val keyIdentifier: ByteArray, scp03Sender: Scp03Sender?, channel: Channel?) :
    DkaExecutor(scp03Sender, channel) {
    override fun execute(): ExecuteResult {
        // hexToBytes("50") gives the same one-byte tag that CreateEncryptionKeyExec builds with
        // intsToBytes(0x50).
        val tlv: TlvElement = TlvElement(ByteUtils.hexToBytes("50"), keyIdentifier)
        val response: ByteArray = transmit2(
            TlvTags.cla,
            0x74.toByte(), 0x00, 0x00,
            tlv.encode(), null, true
        )
        // Success needs exactly 90 00 with no data before it.
        return if (response.size == 2 && response[0].toInt() == -112 && response[1].toInt() == 0) {
            ExecuteResult(response.clone(), 0)
        } else ExecuteResult(response.clone(), 1)
    }
}

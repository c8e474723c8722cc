/*
 * Creates an encryption key on the card by sending instruction 0x8A with a single TLV built from
 * keyId through transmit2. The call succeeds only when the response ends in status 90 00. On
 * success it returns the data part of the response, and on failure it returns the whole response.
 */
package apdu.exec

import android.se.omapi.Channel
import app.carkey.provider.Scp03Executors.Scp03Sender
import com.oplus.cardigitalkey.dkf.adpu.tlv.TlvElement
import com.oplus.cardigitalkey.utils.ByteUtils
import com.oplus.cardigitalkey.utils.Logger2
import com.oplus.cardigitalkey.utils.TlvTags

/**
 *
 * 创建加密密钥
 *
 */
internal class CreateEncryptionKeyExec(private val keyId: ByteArray, scp03Sender: Scp03Sender?, channel: Channel?) :
    DkaExecutor(scp03Sender, channel) {
    override fun execute(): ExecuteResult {
        Logger2.debugApdu(TAG, "CreateEncryptionKeyExec")
        // The TLV has tag 0x50 and keyId as its value, and the encoded TLV is the whole command
        // data.
        val tlv = TlvElement(
            ByteUtils.intsToBytes(0x50), keyId
        )
        val response = transmit2(
            TlvTags.cla,
            0x8A.toByte(),
            0x00, 0x00,
            tlv.encode(), 0
        )
        //apdu返回值。最后两位代表状态
        if (response.size > 1 && response[response.size - 2].toInt() == -112 && response[response.size - 1].toInt() == 0) {
            // The returned data has the status word removed. A response shorter than two bytes
            // fails below.
            return ExecuteResult(response.copyOfRange(0, response.size - 2), 0)
        }
        Logger2.error(TAG, "CreateEncryptionKeyExec failed")
        // On failure the status word is kept in the data, so the caller can read the card's error
        // code.
        return ExecuteResult(response, 1)
    }

    companion object {
        private const val TAG = "CreateEncryptionKeyExec"
    }
}

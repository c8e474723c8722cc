package apdu.exec

import android.se.omapi.Channel
import app.carkey.provider.Scp03Executors.Scp03Sender
import com.oplus.cardigitalkey.dkf.adpu.tlv.TlvElementList
import com.oplus.cardigitalkey.utils.TlvTags

/**
 *
 * 透传
 *
 */
class ForwardDataExec(private val data: ByteArray, scp03Sender: Scp03Sender?, channel: Channel?) :
    DkaExecutor(scp03Sender, channel) {
    /**
     * Forwards the raw data unchanged with INS 0x32.
     */
    override fun execute(): ExecuteResult {
        val tlv = TlvElementList()
        val response = transmit2(
            TlvTags.cla,
            0x32.toByte(), 0x00, 0x00,
            data
        )
        // A response shorter than two bytes is a failure. On 90 00 the status word is stripped. On
        // failure the full response is kept.
        return if (response.size > 1 && response[response.size - 2].toInt() == -112 && response[response.size - 1].toInt() == 0) {
            ExecuteResult(response.copyOfRange(0, response.size - 2), 0)
        } else ExecuteResult(response.clone(), 1)
    }

    companion object
}

package apdu.exec

import android.se.omapi.Channel
import app.carkey.provider.Scp03Executors.Scp03Sender
import com.oplus.cardigitalkey.utils.ConfigUtil
import com.oplus.cardigitalkey.utils.TlvTags

/**
 * Sends command 0x70 with no data, and the final transmit2 flag depends on the configured chipset.
 */
class ChipsetAwareExec(scp03Sender: Scp03Sender?, channel: Channel?) :
    DkaExecutor(scp03Sender, channel) {
    override fun execute(): ExecuteResult {
        // The two branches differ only in the last argument: false for NXP_SN100 and true for
        // every other chipset type.
        val response: ByteArray =
            if (ConfigUtil.getChipsetType() === ConfigUtil.CHIPSET_TYPE.NXP_SN100) {
                transmit2(
                    TlvTags.cla,
                    0x70.toByte(), 0x00, 0x00, null, 0,
                    false
                )
            } else {
                transmit2(
                    TlvTags.cla, 0x70.toByte(), 0x00, 0x00,
                    null, 0, true
                )
            }
        // Success needs exactly four bytes, which means two data bytes followed by 90 00; a bare
        // 90 00 is reported as status 1.
        return if (response.size == 4
            && response[response.size - 2].toInt() == -112
            && response[response.size - 1].toInt() == 0
        ) {
            ExecuteResult(response.clone(), 0)
        } else ExecuteResult(response.clone(), 1)
    }
}

/*
 * Sends command 0x38 with caType as P1 and the raw caId as data. It then judges the reply by a
 * rule that depends on caType: a type-2 CA may succeed with a bare 90 00, while any type succeeds
 * with two data bytes followed by 90 00.
 */
package apdu.exec

import android.se.omapi.Channel
import app.carkey.provider.Scp03Executors.Scp03Sender
import com.oplus.cardigitalkey.utils.ByteUtils
import com.oplus.cardigitalkey.utils.ConfigUtil
import com.oplus.cardigitalkey.utils.Logger2
import com.oplus.cardigitalkey.utils.TlvTags

/**
 *
 * 分配CA
 *
 */
internal class CreateCaExec(
    private val caId: ByteArray?,
    private val caType: Byte,
    scp03Sender: Scp03Sender?,
    channel: Channel?
) : DkaExecutor(scp03Sender, channel) {
    override fun execute(): ExecuteResult {
        Logger2.debugApdu(TAG, ByteUtils.toHex(caId))
        val response: ByteArray
        // Only the combination of caType 2 and chipset NXP_SN100 passes false as the final flag;
        // every other case uses transmit2's default for that parameter.
        response = if (caType == 2.toByte() && ConfigUtil.getChipsetType() === ConfigUtil.CHIPSET_TYPE.NXP_SN100) {
            transmit2(
                TlvTags.cla, 0x38.toByte(),
                caType, 0x00,
                caId, 0,
                false
            )
        } else {
            transmit2(
                TlvTags.cla, 0x38.toByte(),
                caType, 0x00,
                caId, 0
            )
        }
        // Example: caType 1 with the reply 90 00 matches neither branch and returns status 1,
        // while caType 2 with the same reply returns status 0.
        return if (caType == 2.toByte() && response.size == 2 && response[0].toInt() == -112 && response[1].toInt() == 0) {
            ExecuteResult(response.clone(), 0)
        } else if (response.size == 4 && response[2].toInt() == -112 && response[3].toInt() == 0) {
            ExecuteResult(response.clone(), 0)
        } else {
            ExecuteResult(response.clone(), 1)
        }
    }

    companion object {
        private const val TAG = "CreateCaExec"
    }
}

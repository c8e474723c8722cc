/*
 * Wraps deviceOemPk in one TLV and sends it with instruction 0xE2 and P1 0x88. The chipset type
 * decides which tag is used. A copy of the reply is returned, with status 0 only when the reply is
 * exactly 90 00.
 */
package apdu.exec

import android.se.omapi.Channel
import app.carkey.provider.Scp03Executors.Scp03Sender
import com.oplus.cardigitalkey.dkf.adpu.tlv.TlvElement
import com.oplus.cardigitalkey.utils.ByteUtils
import com.oplus.cardigitalkey.utils.ConfigUtil
import com.oplus.cardigitalkey.utils.TlvTags

internal class SetOemPkExec: DkaExecutor {
    private var deviceOemPk: ByteArray

    constructor(deviceOemPk: ByteArray, session: Scp03Sender?, channel: Channel?) : super(session, channel) {
        this.deviceOemPk = deviceOemPk
    }

    override fun execute(): ExecuteResult {
        val source: ByteArray
        // On TMS_THN31S the tag comes from intsToBytes(0x3F, 0); on every other chipset it comes
        // from intsToBytes(0x30, 0). The rest of the command is the same on both paths.
        if (ConfigUtil.getChipsetType() == ConfigUtil.CHIPSET_TYPE.TMS_THN31S) {
            source = transmit2(TlvTags.cla, 0xE2.toByte(), 0x88.toByte(), 0,
                TlvElement(ByteUtils.intsToBytes(0x3F, 0), deviceOemPk).encode())
        } else {
            source = transmit2(TlvTags.cla, 0xE2.toByte(), 0x88.toByte(), 0,
                TlvElement(ByteUtils.intsToBytes(0x30, 0), deviceOemPk).encode())
        }

        // A reply that carries data before 90 00 counts as failure, because its size must be
        // exactly 2.
        val ret: Int = if (source.size == 2 && source[0] == 0x90.toByte() && source[1] == 0x00.toByte()) {
            0
        } else {
            1
        }
        return ExecuteResult(source.copyOf(), ret)
    }
}

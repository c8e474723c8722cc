/*
 * Sends instruction 0x76 with caller-chosen P1, P2 and an optional payload, and returns the reply
 * with status 0 only for a trailing 90 00.
 */
package apdu.exec

import android.se.omapi.Channel
import app.carkey.provider.Scp03Executors.Scp03Sender
import com.oplus.cardigitalkey.utils.ConfigUtil
import com.oplus.cardigitalkey.utils.TlvTags

internal class GetDataExec2: DkaExecutor {
    private val p1: Byte
    private val p2: Byte
    private val payload: ByteArray?

    constructor(session: Scp03Sender?, channel: Channel?, p1: Byte, p2: Byte, payload: ByteArray? = null) : super(session, channel) {
        this.p1 = p1
        this.p2 = p2
        this.payload= payload
    }

    override fun execute(): ExecuteResult {
        // The last flag to transmit2 is false only when the chipset is NXP_SN100 and payload is
        // null; any other chipset, or any payload, makes it true.
        val response = transmit2(TlvTags.cla, 0x76.toByte(), p1, p2, payload,
            null, ConfigUtil.getChipsetType() != ConfigUtil.CHIPSET_TYPE.NXP_SN100 || null != payload)
        val ret: Int = if (response.size >= 2 && response[response.size -2] == 0x90.toByte() && response[response.size -1] == 0x00.toByte()) {
            0
        } else {
            1
        }
        // The reply is handed on as is, status word included and not copied.
        return ExecuteResult(response, ret)
    }
}

/*
 * Sends one command whose data is a TLV with tag 0x80 holding uaStatus. It goes through transmit2
 * with Le 0 and payload encryption requested.
 */
package apdu.exec

import android.se.omapi.Channel
import app.carkey.provider.Scp03Executors.Scp03Sender
import com.oplus.cardigitalkey.dkf.adpu.tlv.TlvElement
import com.oplus.cardigitalkey.utils.ByteUtils
import com.oplus.cardigitalkey.utils.ClaUtil
import com.oplus.cardigitalkey.utils.Logger2

internal class ManageUaExec(private val uaStatus: Int, sender: Scp03Sender?, channel: Channel?) :
    DkaExecutor(
        session = sender,
        channel = channel
    ) {
    /**
     * 发送ManageUA 命令，使能或关闭UA。
     * @return 如果执行成功，则封装成功信息后正常返回，如果执行失败，则直接返回失败信息。
     */
    override fun execute(): ExecuteResult {
        Logger2.debug("ManageUaExec", "ManageUaExec mUaStatus = $uaStatus")
        val uaLhv = TlvElement(ByteUtils.intsToBytes(0x80), ByteUtils.intsToBytes(uaStatus))
        val response = transmit2(
            ClaUtil.claStandard(), 0xA0.toByte(), 0x00.toByte(), 0x00.toByte(), data = uaLhv.encode(),
            le = 0x0.toByte(), encryptPayload = true
        )
        // Success needs a reply of exactly 90 00, so a reply carrying any data before the status
        // word counts as failure. Unlike the other executors, this returns the array without
        // copying it.
        if (response.size == 2 && response[0] == 0x90.toByte() && response[1] == 0x00.toByte()) {
            return ExecuteResult(response, 0)
        } else {
            Logger2.error("ManageUaExec", "ManageUa fail")
            return ExecuteResult(response, 1)
        }
    }
}

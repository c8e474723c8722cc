/*
 * Reads the card's CPLC with one unwrapped command and maps a reply ending in 90 00 to result 0.
 */
package apdu.exec

import android.se.omapi.Channel
import com.oplus.cardigitalkey.utils.ClaUtil
import com.oplus.cardigitalkey.utils.Logger2

/**
 * get card CPLC info 命令执行
 */
internal class GetCplcExec(channel: Channel?) : DkaExecutor(null, channel) {
    /**
     * 获取card CPLC。
     * @return 如果执行成功，则封装成功信息后正常返回，如果执行失败，则直接返回失败信息。
     */
    override fun execute(): ExecuteResult {
        Logger2.debug("GetCplcExec", "GetCplcExec execute")
        // The session is always null here, so transmit2 sends CLA, 0xCA, 0x9F, 0x7F and a 0x00
        // length byte unwrapped.
        val response = transmit2(
            ClaUtil.claProprietary(),
            0xCA.toByte(),
            0x9F.toByte(),
            0x7F.toByte()
        )
        // The full reply is returned with its status word. An empty reply, from a null channel or
        // an IOException, gives result 1.
        if (response.size > 1 && response[response.size - 2] == 0x90.toByte()
            && response[response.size - 1] == 0x00.toByte()
        ) {
            return ExecuteResult(response.copyOf(), 0)
        } else {
            return ExecuteResult(response.copyOf(), 1)
        }
    }
}

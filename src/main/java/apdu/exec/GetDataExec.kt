/*
 * Sends a get data command (INS 0xCA) as a ready-made APDU through transmitNaked. Result 0 is
 * reported only for a reply ending in 90 00, and the reply is returned with its status word.
 */
package apdu.exec

import android.se.omapi.Channel
import com.oplus.cardigitalkey.utils.ClaUtil

/**
 * 获取自定义数据内容。
 */
internal class GetDataExec(private val dataTag: Byte, channel: Channel?) : DkaExecutor(null, channel) {
    /**
     * 发送get data命令。
     * @return 如果执行成功，则封装成功信息后正常返回，如果执行失败，则直接返回失败信息。
     */
    override fun execute(): ExecuteResult {
        // Tag 0x41 is the only case sent with the secure CLA and fixed P1-P2 of 0xDF 0x01; the tag
        // itself does not appear in that APDU.
        if (dataTag == 0x41.toByte()) {
            // 下面增加对Tag=41的处理
            val apdu = byteArrayOf(ClaUtil.claSecure(), 0xCA.toByte(), 0xDF.toByte(), 0x01.toByte(), 0x00.toByte())
            val response = transmitNaked(apdu)
            val responseLength = response.size
            if (response.size > 1 && response[responseLength - 2] == 0x90.toByte()
                    && response[responseLength - 1] == 0x00.toByte()) {
                return ExecuteResult(response.copyOf(), 0)
            } else {
                return ExecuteResult(response.copyOf(), 1)
            }
        }
        // Any other tag is sent with the standard CLA, P1 0x00 and the tag as P2, followed by a
        // 0x00 byte. Example: tag 0x42 gives CLA, CA, 00, 42, 00.
        val apdu = byteArrayOf(ClaUtil.claStandard(), 0xCA.toByte(), 0x00.toByte(), dataTag, 0x00.toByte())
        val response = transmitNaked(apdu)
        val responseLength = response.size
        if (response.size > 1 && response[responseLength - 2] == 0x90.toByte()
            && response[responseLength - 1] == 0x00.toByte()
        ) {
            return ExecuteResult(response.copyOf(), 0)
        } else {
            return ExecuteResult(response.copyOf(), 1)
        }
    }
}

/*
 * Enables or disables one digital key over an OMA channel without any Scp03Sender. enableDk wraps
 * keyId in a TLV under keyIdTag, hands it to EnableDkExecutor and returns true when the status is
 * 90 00. Every return after the readiness check calls release first, so the task's channel is not
 * left open.
 */
package oma

import android.content.Context
import android.se.omapi.Channel
import com.oplus.cardigitalkey.dkf.adpu.tlv.TlvElement
import com.oplus.cardigitalkey.utils.ByteUtils
import com.oplus.cardigitalkey.utils.Logger2
import com.oplus.cardigitalkey.utils.TlvTags

/**
 * EnableDkTask类
 *
 * @Description: 启用或禁用数字钥匙任务类
 */

class EnableDkTask(private var context: Context, private var keyId: ByteArray, private var enable: Boolean) :
    BasicOmaTask(context, null) {

    fun enableDk(): Boolean {
        if (!isReady()) {
            Logger2.instance.logError(TAG, "Init Failed")
            release()
            return false
        }
        Logger2.instance.info(TAG, "enable for keyId: ${ByteUtils.toHex(keyId)}, enable: ${enable}")

        val keyIdTlv = TlvElement(TlvTags.keyIdTag(), keyId).encode()
        val executor = EnableDkExecutor(getChannel(), keyIdTlv, enable)
        val result = executor.execute()
        if (result.result != 0) {
            Logger2.instance.logError(TAG, "enable dk failed with ${ByteUtils.toHex(result.data)}")
            release()
            return false
        }
        release()
        return true
    }

    class EnableDkExecutor(
        channel: Channel?,
        private var payload: ByteArray,
        private var enable: Boolean
    ) :
        DkaExecutor(null, channel) {
        fun execute(): ExecuteResult {
            // enable selects only the instruction byte, 0x8f or 0x8e. Both APDUs are CLA, INS, 00,
            // 00, a length byte, the TLV payload and a trailing 00. Example: a 10-byte payload
            // gives 4+1+10+1 = 16 bytes.
            val result = if (enable)
                transmitNaked(
                    byteArrayOf(TlvTags.cla(), 0x8f.toByte(), 0x0.toByte(), 0x0.toByte())
                            + byteArrayOf(payload.size.toByte()) + payload + byteArrayOf(0x0.toByte())
                )
            else
                transmitNaked(
                    byteArrayOf(TlvTags.cla(), 0x8e.toByte(), 0x0.toByte(), 0x0.toByte())
                            + byteArrayOf(payload.size.toByte()) + payload + byteArrayOf(0x0.toByte())
                )
            // As in the other executors, the status comes from the last two bytes and data keeps
            // the whole response.
            val size = result.size
            val status = result.copyOfRange(size - 2, size)
            return if (status.contentEquals(successStatus)) {
                ExecuteResult(result.copyOf(), 0)
            } else {
                ExecuteResult(result.copyOf(), 1)
            }
        }
    }

    companion object {
        const val TAG = "EnableDkOmaTask"

        private val successStatus = ByteUtils.intsToBytes(0x90, 0x0)
    }
}

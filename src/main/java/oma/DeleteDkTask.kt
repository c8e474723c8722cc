/*
 * Deletes a digital key identified by keyId over an OMAPI channel. deleteDk checks readiness,
 * passes the task's channel, keyId and callback to DeleteDkExecutor, and turns its result code
 * into a Boolean. The executor sends one command and checks the response's trailing status word.
 */
package oma

import android.content.Context
import android.se.omapi.Channel
import com.oplus.cardigitalkey.utils.ByteUtils
import com.oplus.cardigitalkey.utils.Logger2
import com.oplus.cardigitalkey.utils.TlvTags
import app.carkey.provider.Scp03Executors.Scp03Sender

/**
 * DeleteDkTask类
 *
 * @Description: 删除数字钥匙任务类
 */

class DeleteDkTask(
    private var context: Context,
    private var keyId: ByteArray,
    private var callback: Scp03Sender?
) : BasicOmaTask(context, callback) {

    /**
     * Returns true only when the response ends in the success status. release() runs on every
     * return path, so the task is released whether init, transmit or the status check fails.
     */
    fun deleteDk(): Boolean {
        if (!isReady()) {
            Logger2.instance.logError(TAG, "Init Failed")
            release()
            return false
        }
        Logger2.instance.info(TAG, "DeleteDk for keyId: ${ByteUtils.toHex(keyId)}")

        val executor = DeleteDkExecutor(getChannel(), keyId, callback)
        val result = executor.execute()
        if (result.result != 0) {
            Logger2.instance.logError(
                TAG,
                "delete dk failed with ${ByteUtils.toHex(result.data)}"
            )

            release()
            return false
        }
        release()
        return true
    }

    class DeleteDkExecutor(
        channel: Channel?,
        private var keyId: ByteArray,
        callback: Scp03Sender?
    ) :
        DkaExecutor(callback, channel) {
        /**
         * Sends the class byte, 0xE4, 0x00, 0x00 with keyId as data; the result code is 0 on
         * success and 1 otherwise.
         */
        fun execute(): ExecuteResult {
            val result = transmit(
                byteArrayOf(TlvTags.cla(), 0xE4.toByte(), 0x0.toByte(), 0x0.toByte()),
                keyId,
                null
            );
            val size = result.size
            // A response shorter than two bytes has no status word, so it counts as failure.
            if (size < 2) {
                return ExecuteResult(result.copyOf(), 1)
            }
            val status = result.copyOfRange(size - 2, size)
            return if (status.contentEquals(successStatus)) {
                ExecuteResult(result.copyOf(), 0)
            } else {
                ExecuteResult(result.copyOf(), 1)
            }
        }
    }

    companion object {
        const val TAG = "DeleteDkOmaTask"

        private val successStatus = ByteUtils.intsToBytes(0x90, 0x0)
    }
}

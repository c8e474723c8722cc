/*
 * Passes a caller-built command APDU straight to the secure element over the service's current
 * channel and returns the raw response. transmitApdu requires an initialized CarKeySeService and
 * releases its semaphore after the exchange.
 */
package oma

import android.se.omapi.Channel
import apdu.exec.DkaExecutor
import com.oplus.cardigitalkey.dkf.manager.CarKeySeService
import com.oplus.cardigitalkey.utils.ByteUtils
import com.oplus.cardigitalkey.utils.Logger2

class TransparentOmaTask(private val seService: CarKeySeService, private val commandApdu: ByteArray) {

    companion object {
        private const val TAG = "TransparentOmaTask"
    }

    fun transmitApdu(): ByteArray? {
        if (!seService.isInitialized) {
            Logger2.error(TAG, "Init Failed")
            return null
        }
        Logger2.info(TAG, "command apdu = ${ByteUtils.toHex(commandApdu)}")
        val result = TransparentApduTask(seService.currentChannel,commandApdu).transmitResponse()
        Logger2.info(TAG, "response = ${ByteUtils.toHex(result.data)}")
        // Released after the exchange, whether or not the status word was success.
        seService.semaphore.release()
        return result.data
    }

    class TransparentApduTask(channel: Channel?, private val commandApdu: ByteArray) :
        DkaExecutor(null, channel) {

        fun transmitResponse(): ExecuteResult {
            Logger2.info(TAG, "Payload: ${ByteUtils.toHex(commandApdu)}")
            val response = transmitNaked(commandApdu)

            // size > 1 guards the indexing; only a response ending in 90 00 gets result 0, but
            // transmitApdu returns the data either way.
            return if (response.size > 1 && response[response.size - 2] == 0x90.toByte() && response[response.size - 1] == 0x00.toByte()) {
                ExecuteResult(response.copyOf(), 0)
            } else {
                ExecuteResult(response.copyOf(), 1)
            }
        }
    }
}

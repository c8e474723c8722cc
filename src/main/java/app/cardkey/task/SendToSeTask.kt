package app.cardkey.task

import apdu.exec.PayloadExec
import com.oplus.cardigitalkey.dkf.manager.CarKeySeService
import com.oplus.cardigitalkey.utils.ByteUtils
import com.oplus.cardigitalkey.utils.Logger

/**
 * Task send command to SE.
 *
 * @param seService the CarKeySeService
 * @param commandApdu the command data
 */
internal class SendToSeTask(
    private val seService: CarKeySeService,
    private val commandApdu: ByteArray
) {

    companion object {
        private const val TAG = "SendToSeTask"
    }

    /**
     * Send the command apdu to the SE.
     *
     * @return ByteArray run result
     */
    fun send(): ByteArray? {
        // Returns before the exchange without touching operationSemaphore.
        if (!seService.isInitialized) {
            Logger.error(TAG, "Init Failed")
            return null
        }
        Logger.debug(TAG, "command apdu = ${ByteUtils.toHex(commandApdu)}")
        val payloadExec = PayloadExec(
            null, seService.currentChannel, commandApdu
        )
        val payloadResult = payloadExec.execute()
        Logger.debug(TAG, "response = ${ByteUtils.toHex(payloadResult.data)}")
        // Released only after an exchange has run, whatever its result. The early return above
        // leaves it held.
        seService.semaphore.release()
        // Raw response bytes, with no check of the exec result.
        return payloadResult.data
    }
}

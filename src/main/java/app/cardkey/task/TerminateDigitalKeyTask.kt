/*
 * Obtains a termination attestation in two steps. DataExec sends data and answers with a buffer
 * offset, then ReadBufferExec reads from that offset. The read result is returned only when its
 * first TLV has the two-byte tag 0x7F 0x29.
 */
package app.cardkey.task

import android.content.Context
import apdu.exec.DataExec
import apdu.exec.DkaExecutor
import apdu.exec.ReadBufferExec
import com.oplus.cardigitalkey.dkf.adpu.tlv.TlvElement
import com.oplus.cardigitalkey.utils.ByteUtils
import com.oplus.cardigitalkey.utils.Logger2
import app.carkey.provider.Scp03Executors.Scp03Sender

/**
 * Get termination attestation
 */
class TerminateDigitalKeyTask(
    private val data: ByteArray,
    context: Context,
    listener: Scp03Sender?
) : BasicOmaTask(context, listener) {

    /**
     * When DataExec fails, its own failed result is returned, but init, read and tag failures
     * return null. Callers must therefore check for null and also check the result code.
     */
    fun terminateDigitalKey(): DkaExecutor.ExecuteResult?
    {
        if (!isInitialized)
        {
            Logger2.error(TAG, "Init Failed")
            return null
        }

        val dataExecuteResult = DataExec(data, callback, channel).execute()
        if (dataExecuteResult.result != 0)
        {
            Logger2.error(TAG, "TerminateDigitalKeyTask Failed")
            deInit()
            return dataExecuteResult
        }

        // Builds a big-endian two-byte offset that needs at least two data bytes. For example,
        // 0x01 and 0x2C give 1*256 + 44 = 300. toUByte keeps bytes above 0x7F from turning
        // negative.
        val offset = dataExecuteResult.data[0].toUByte().toInt() * 256 +
                dataExecuteResult.data[1].toUByte().toInt()

        val readBufferResult = ReadBufferExec(offset, callback, channel!!).execute()
        if (readBufferResult.result != 0)
        {
            Logger2.error(TAG, "Read buffer failed, deinit")
            deInit()
            return null
        }

        // Parses only the TLV that starts at index 0 of the read data.
        val attestationTlv = TlvElement(readBufferResult.data, 0)
        Logger2.debug(
            TAG, "Termination attestation = $attestationTlv")

        if (!attestationTlv.tag.contentEquals(ByteUtils.intsToBytes(0x7F, 0x29)))
        {
            Logger2.error(TAG, "TerminateDigitalKeyTask Failed has no tag")
            deInit()
            return null
        }

        Logger2.debug(TAG, "Terminate Endpoint success!!")
        deInit()
        return readBufferResult
    }

    companion object
    {
        const val TAG = "TerminateDigitalKeyTask"
    }
}

/*
 * Reads a length-prefixed opaque payload from the car key's private mailbox by sending a
 * GetPrivateDataExec command over the channel and callback it shares with BasicOmaTask. The task
 * must be initialized first, and every path after that check calls deInit before returning.
 */
package app.cardkey.task

import android.content.Context
import app.carkey.provider.Scp03Executors
import apdu.exec.GetPrivateDataExec
import com.oplus.cardigitalkey.dkf.storage.CarKeyEndpoint
import com.oplus.cardigitalkey.utils.ByteUtils
import com.oplus.cardigitalkey.utils.Logger

/**
 * Task for getting Opaque Data.
 *
 * @param endpoint the CarKeyEndpoint
 */
internal class GetOpaqueDataTask(
    private val endpoint: CarKeyEndpoint,
    context: Context,
    callback: Scp03Executors.Scp03Sender?
) : BasicOmaTask(context, callback) {

    companion object {
        private const val TAG = "GetOpaqueDataTask"
    }

    /**
     * Get opaque data.
     *
     * @return ByteArray opaque data
     */
    fun getOpaqueData(): ByteArray? {
        if (!isInitialized) {
            Logger.error(TAG, "Init Failed")
            return null
        }
        // The read starts at the offset stored in sigBits[3] and runs to the mailbox content end;
        // for example, an end of 300 and an offset of 20 give 280 bytes.
        var lent: Int = (endpoint.mailBoxMapping.mailContentEndOffset
                - ByteUtils.bytesToUnsignedInt(endpoint.mailBoxMapping.sigBits[3]))
        // A length above 0xEF is capped, so the 280 bytes become 239.
        if (lent > 0xEF) lent = 0xEF
        Logger.debug(TAG, "lent is $lent")
        val privateData = GetPrivateDataExec(
            endpoint.keyId!!,
            ByteUtils.bytesToUnsignedInt(endpoint.mailBoxMapping.sigBits[3]),
            lent,
            callback,
            channel
        ).execute()
        if (privateData.result != 0) {
            Logger.error(TAG, "get opaque data from private mailbox failed!!")
            deInit()
            return null
        } else {
            Logger.debug(TAG, "get opaque data success!!")
            privateData.data?.let {
                if (it.size >= 4) {
                    // byte 2 holds the length of the opaque data that follows
                    val dataLen = it[2].toInt() and 0xFF
                    deInit()
                    // When byte 2 is 5, this returns bytes 3 through 7.
                    return it.copyOfRange(3, 3 + dataLen)
                }
            }
        }
        // Reached when the response data is null or shorter than four bytes.
        Logger.error(TAG, "get opaque data len is error!!")
        deInit()
        return null
    }
}

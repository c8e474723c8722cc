/*
 * Wraps one GenerateKeyExec call for keyId and the optional payload in the BasicOmaTask init and
 * deInit cycle.
 */
package app.cardkey.task

import android.content.Context
import apdu.exec.GenerateKeyExec
import app.carkey.provider.Scp03Executors.Scp03Sender
import com.oplus.cardigitalkey.utils.ByteUtils
import com.oplus.cardigitalkey.utils.Logger2

/**
 * Sets up an endpoint for the given key id on the secure element
 * and returns the response data.
 */
class SetUpEndpointTask(
    private val keyId: ByteArray,
    private val payload: ByteArray?,
    private val context: Context,
    private val listener: Scp03Sender?
    ):BasicOmaTask(context, listener) {
    /**
     * Returns null only when init failed. The command's result code is not checked, so the
     * response data is returned whatever the outcome. deInit runs before the data is returned.
     */
    fun setUpEndpoint(): ByteArray?
    {
        if (!isInitialized)
        {
            Logger2.error(TAG, "Init Failed")
            return null
        }
        val executeResult = GenerateKeyExec(channel, keyId, payload, listener).execute()

        Logger2.debug(TAG, "set up endpoint result = ${
            ByteUtils.toHex(executeResult.data)}")

        deInit()
        return executeResult.data
    }

    companion object
    {
        const val TAG = "SetUpEndpointTask"
    }
}

/*
 * Runs a single SignExec over the channel set up by BasicOmaTask and returns its result unchanged,
 * then releases the channel with deInit.
 */
package app.cardkey.task

import android.content.Context
import apdu.exec.DkaExecutor
import apdu.exec.SignExec
import app.carkey.provider.Scp03Executors.Scp03Sender
import com.oplus.cardigitalkey.utils.Logger2

/**
 * Signs arbitrary data with the key identified by key id.
 */
class SignTask(
    private val arbitrary: ByteArray,
    private val keyId: ByteArray,
    context: Context,
    private val keyIndex: Byte,
    listener: Scp03Sender?
) : BasicOmaTask(context, listener) {


    /**
     * Null means only that init failed. Otherwise the caller must check the returned result code,
     * because a failed signature is returned as well.
     */
    fun sign(): DkaExecutor.ExecuteResult?
    {
        if (!isInitialized)
        {
            Logger2.error(TAG, "Init Failed")
            return null
        }

        val executeResult = SignExec(arbitrary, keyId, keyIndex, callback, channel).execute()

        Logger2.debug(TAG, "SignTask cmp!!")
        deInit()
        return executeResult
    }

    companion object
    {
        const val TAG = "SignTask"
    }
}

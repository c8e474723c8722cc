/*
 * Sends the device OEM public key with one SetOemPkExec call inside the BasicOmaTask init and
 * deInit cycle.
 */
package app.cardkey.task

import android.content.Context
import apdu.exec.SetOemPkExec
import app.carkey.provider.Scp03Executors.Scp03Sender
import com.oplus.cardigitalkey.utils.Logger2

/**
 * Stores the device OEM public key on the secure element.
 */
class StoreDataTask(
    private val deviceOemPk: ByteArray,
    context: Context,
    listener: Scp03Sender?
    ): BasicOmaTask(context, listener) {

    /**
     * Returns false without logging when init failed. Otherwise it returns true only if the
     * command result is 0, and deInit runs either way.
     */
    fun storeData(): Boolean
    {
        if (!isInitialized)
        {
            return false
        }
        val setOemLastApdu = SetOemPkExec(deviceOemPk, callback, channel).execute()
        Logger2.debug(TAG, "store data result: ${
            if (setOemLastApdu.result == 0) "success" else "fail"}")
        deInit()
        return setOemLastApdu.result == 0
    }

    companion object
    {
        const val TAG = "StoreDataTask"
    }
}

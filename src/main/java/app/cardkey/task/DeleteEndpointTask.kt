/*
 * Deletes one endpoint on the secure element by its key identifier through DeleteKeyExec, and
 * returns true only for a zero result. Once init has succeeded, deInit runs on both paths before
 * returning.
 */
package app.cardkey.task

import android.content.Context
import apdu.exec.DeleteKeyExec
import app.carkey.provider.Scp03Executors.Scp03Sender
import com.oplus.cardigitalkey.utils.Logger2

class DeleteEndpointTask(private var keyIdentifier: ByteArray, context: Context, callback: Scp03Sender?) :
    BasicOmaTask(context, callback) {
    fun execute(): Boolean {
        if (!isInitialized) {
            Logger2.error(TAG, "init fail!")
            return false
        }
        Logger2.debug(TAG, "Delete Endpoint start!!")

        // keyIdentifier is passed unchanged, with no length or format check in this task.
        val exec = DeleteKeyExec(keyIdentifier, callback, channel)
        val result = exec.execute()

        // Delete endpoint
        if (result.result != 0) {
            Logger2.error(TAG, "Delete Endpoint fail!!")
            deInit()
            return false
        }
        Logger2.info(TAG, "Delete Endpoint success!!")
        deInit()
        return true
    }

    companion object {
        private const val TAG = "DeleteEndpointTask"
    }
}

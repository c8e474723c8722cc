/*
 * Removes the CA held for one vehicle OEM on the secure element by sending the name as a DER
 * UTF8String through DeleteCaExec. Once init has succeeded, deInit runs whether the command
 * succeeds or fails.
 */
package app.cardkey.task

import android.content.Context
import apdu.exec.DeleteCaExec
import app.carkey.provider.Scp03Executors.Scp03Sender
import com.oplus.cardigitalkey.utils.Logger2
import org.bouncycastle.asn1.DERUTF8String

class DeleteCaTask(private var vehicleOemName: String, context: Context, callback: Scp03Sender?) :
    BasicOmaTask(context, callback) {
    fun execute(): Boolean {
        if (!isInitialized) {
            Logger2.error(TAG, "Init Failed")
            return false
        }
        val vehicleOemNameIdentifier = DERUTF8String(vehicleOemName)
        Logger2.debug(TAG, "DeleteCaTask is start")
        val exec = DeleteCaExec(vehicleOemNameIdentifier, callback, channel!!)
        val result = exec.execute()
        // Any nonzero result counts as failure.
        return if (result.result != 0) {
            Logger2.error(TAG, "DeleteCaTask Failed")
            deInit()
            false
        } else {
            deInit()
            true
        }
    }

    companion object {
        private const val TAG = "DeleteCaTask"
    }
}

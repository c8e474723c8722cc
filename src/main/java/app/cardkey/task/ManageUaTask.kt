/*
 * Sends a ManageUaExec command carrying the given `action` over the task's channel and reports
 * only whether it succeeded. The response bytes are only logged, and `deInit()` runs before each
 * return that follows the initialization check.
 */
package app.cardkey.task

import android.content.Context
import app.carkey.provider.Scp03Executors
import apdu.exec.ManageUaExec
import com.oplus.cardigitalkey.utils.ByteUtils
import com.oplus.cardigitalkey.utils.Logger

/**
 * Task for managing the self service ua.
 */
internal class ManageUaTask(
    private val action: Int,
    context: Context,
    callback: Scp03Executors.Scp03Sender?
) : BasicOmaTask(context, callback) {

    companion object {
        private const val TAG = "ManageUaTask"
    }

    /**
     * Manage the self service ua.
     *
     * @return Boolean result
     */
    fun manageUa(): Boolean {
        if (!isInitialized) {
            Logger.debug(TAG, "Init Failed")
            return false
        }
        val manageUaResult = ManageUaExec(action, callback, channel).execute()
        // Only a result of 0 counts as success; any other value returns false.
        if (manageUaResult.result != 0) {
            Logger.error(TAG, "ManageUa failed!")
            deInit()
            return false
        }
        Logger.debug(TAG, "ManageUa result = ${ByteUtils.toHex(manageUaResult.data)}")
        deInit()
        return true
    }
}

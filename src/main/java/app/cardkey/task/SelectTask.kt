/*
 * Opens a channel to the given AID through BasicOmaTask and returns that channel's select
 * response. `deInit()` follows whenever initialization succeeded.
 */
package app.cardkey.task

import android.content.Context
import com.oplus.cardigitalkey.utils.ByteUtils
import com.oplus.cardigitalkey.utils.Logger

/**
 * Task for select.
 *
 * @param aid the instance Aid
 */
internal class SelectTask(context: Context, aid: ByteArray) :
    BasicOmaTask(context, null, aid) {

    companion object {
        private const val TAG = "SelectTask"
    }

    /**
     * Select the aid.
     *
     * @return ByteArray selectResult
     */
    fun select(): ByteArray? {
        if (!isInitialized) {
            Logger.error(TAG, "Init Failed")
            // When initialization failed and `state` is 2, the fixed bytes from hex 6A82 are
            // returned instead of null.
            return if (this.state == 2) ByteUtils.hexToBytes("6A82") else null
        }
        // Null when there is no channel, and that null is returned to the caller.
        val selectResp = channel?.getSelectResponse()
        Logger.error(TAG, "selectResp: ${ByteUtils.toHex(selectResp)}")
        deInit()
        return selectResp
    }
}

/*
 * Fetches the remote control status of one vehicle for a stored key and converts it into a list of
 * RemoteControlFunction values for the callback. The key lookup, the status check and the fetch
 * all run inside one 15-second timeout, so a slow fetch ends the task instead of hanging it.
 */
package com.oplus.cardigitalkey.torderen.task

import android.content.Context
import com.oplus.cardigitalkey.dkf.key.DigitalKeyManager
import com.oplus.cardigitalkey.torderen.core.CallInfo
import com.oplus.cardigitalkey.torderen.remote.RemoteControlStatusManager
import com.oplus.cardigitalkey.torderen.remote.toRemoteFunctions
import com.oplus.cardigitalkey.utils.Logger2
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withTimeout
import org.torderen.android.digitalkey.RemoteControlFunction
import org.torderen.android.digitalkey.ResultCallback

internal class QueryRemoteVehicleStatus(
    private val keyId: ByteArray,
    callback: ResultCallback<List<RemoteControlFunction>>
) : AbstractTORDERENCallbackTask<List<RemoteControlFunction>>(callback) {
    override suspend fun doExecute(
        context: Context,
        scope: CoroutineScope,
        callInfo: CallInfo
    ): List<RemoteControlFunction> {
        // 15 * 1000L = 15000 ms; the limit covers the lookup and checkStatus as well as the remote
        // fetch.
        return withTimeout(15 * 1000L) {
            // An unknown key id fails with the same 20100 code used by the other tasks.
            val key = DigitalKeyManager.getInstance(context).findKeyById(keyId)
                ?: throw ApiException(20100, "digitalKeyData is null")
            // If checkStatus throws, the task stops here and no remote fetch is made.
            key.checkStatus()
            //拉取远程车辆状态
            val vehicleStatus =
                RemoteControlStatusManager.fetchControlStatus(context, keyId, key)
            Logger2.debug(TAG, "vehicleStatus: $vehicleStatus")
            return@withTimeout vehicleStatus.toRemoteFunctions()
        }
    }

    companion object {
        private const val TAG = "QueryRemoteVehicleStatus"
    }

}

/*
 * Runs a remote vehicle control command for a stored digital key and returns the vehicle's remote
 * functions. doExecute looks the key up by id and calls checkStatus on it. It then runs executeUa,
 * and finally calls RemoteControlStatusManager.executeRemoteControl inside a 15-second withTimeout
 * block. The lookup, status check and executeUa steps happen before the timeout starts, so the
 * time limit covers only the remote-control call and the conversion of its result.
 */
package com.oplus.cardigitalkey.torderen.task

import android.content.Context
import com.oplus.cardigitalkey.dkf.key.DigitalKeyManager
import com.oplus.cardigitalkey.torderen.core.CallInfo
import com.oplus.cardigitalkey.torderen.core.executeUa
import com.oplus.cardigitalkey.torderen.remote.RemoteControlStatusManager
import com.oplus.cardigitalkey.torderen.remote.toRemoteFunctions
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withTimeout
import org.torderen.android.digitalkey.RemoteControlFunction
import org.torderen.android.digitalkey.ResultCallback

internal class RemoteVehicleControlTask(
    private val keyId: ByteArray,
    private val funcName: String,
    private val controlCode: Int,
    private val value: String,
    private val ctrlInfo: Array<String>,
    callback: ResultCallback<List<RemoteControlFunction>>
) : AbstractTORDERENCallbackTask<List<RemoteControlFunction>>(callback) {
    override suspend fun doExecute(
        context: Context,
        scope: CoroutineScope,
        callInfo: CallInfo
    ): List<RemoteControlFunction> {
        // If no key matches keyId, the task stops here with ApiException code 20100, before any
        // status check or remote call.
        val digitalKeyDatabean = DigitalKeyManager.getInstance(context).findKeyById(keyId)
            ?: throw ApiException(20100, "digitalKeyData is null")
        digitalKeyDatabean.checkStatus()

        executeUa(context, digitalKeyDatabean)

        // Remote control result is awaited for at most 15 seconds
        val remoteFunctions = withTimeout(15000L) {
            // All five request arguments are passed through unchanged. If this call and the
            // conversion take longer than 15000 ms, withTimeout cancels them and throws
            // TimeoutCancellationException.
            val remoteControlFunctions = RemoteControlStatusManager
                .executeRemoteControl(
                    context,
                    keyId,
                    funcName,
                    controlCode,
                    value, ctrlInfo
                )
            // This is the block's last expression, so it becomes remoteFunctions.
            remoteControlFunctions.toRemoteFunctions()
        }
        return remoteFunctions
    }
}

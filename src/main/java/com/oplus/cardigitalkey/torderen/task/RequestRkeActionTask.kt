package com.oplus.cardigitalkey.torderen.task

import android.content.Context
import com.oplus.cardigitalkey.dkf.storage2.TorderenDkDatabean
import com.oplus.cardigitalkey.torderen.ble.BleConnectionController
import com.oplus.cardigitalkey.torderen.ble.rke.VehicleStatusObservableManager
import com.oplus.cardigitalkey.torderen.ble.rke.requestRkeAction
import com.oplus.cardigitalkey.torderen.core.CallInfo
import com.oplus.cardigitalkey.torderen.core.executeUa
import kotlinx.coroutines.CoroutineScope
import org.torderen.android.digitalkey.ResultCallback

/**
 * 请求RKE设备动作任务
 */
class RequestRkeActionTask(
    keyId: ByteArray,
    private val actionCode: Int,
    private val actionParam: Int,
    callback: ResultCallback<Unit>
) : AbstractTORDERENBleTask<Unit>(
    keyId, callback
) {
    /**
     * Only the context and key data are passed on to executeUa; callInfo is not used on this path.
     */
    override suspend fun runTask(context: Context, callInfo: CallInfo, digitalKeyData: TorderenDkDatabean) {
        executeUa(context, digitalKeyData)
    }

    /**
     * Works over a connection controller that is already supplied; the scope parameter is not used
     * here, so the request runs in the caller's coroutine.
     */
    override suspend fun executeWithConnection(
        connectionController: BleConnectionController,
        context: Context,
        callInfo: CallInfo,
        scope: CoroutineScope
    ) {
        // The action code and parameter given to the constructor pass through unchanged; this
        // suspends until the response arrives, and if the call throws, the exception propagates
        // and no observer is notified.
        val rkeActionRsp = connectionController.requestRkeAction(actionCode, actionParam)
        // Observers receive the controller's key id together with the response's function
        // id, action and status.
        VehicleStatusObservableManager.notifyExecutionStatus(
            connectionController.keyId,
            rkeActionRsp.functionId,
            rkeActionRsp.action,
            rkeActionRsp.status
        )
    }

    private companion object
}

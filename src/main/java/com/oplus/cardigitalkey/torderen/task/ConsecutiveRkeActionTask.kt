/*
 * Runs one consecutive RKE action over the BLE connection supplied by the base task, then
 * republishes the vehicle's reply. The action type, parameter and data go unchanged to
 * consecutiveRkeAction, and the reply's fields go to VehicleStatusObservableManager.
 */
package com.oplus.cardigitalkey.torderen.task

import android.content.Context
import com.oplus.cardigitalkey.torderen.ble.BleConnectionController
import com.oplus.cardigitalkey.torderen.ble.rke.VehicleStatusObservableManager
import com.oplus.cardigitalkey.torderen.ble.rke.consecutiveRkeAction
import com.oplus.cardigitalkey.torderen.core.CallInfo
import kotlinx.coroutines.CoroutineScope
import org.torderen.android.digitalkey.ResultCallback

class ConsecutiveRkeActionTask(
    keyId: ByteArray,
    private val actionType: Int,
    private val actionParam: Int,
    private val data: ByteArray,
    callback: ResultCallback<Unit>
) : AbstractTORDERENBleTask<Unit>(keyId, callback) {

    override suspend fun executeWithConnection(
        bleController: BleConnectionController,
        context: Context,
        callInfo: CallInfo,
        scope: CoroutineScope
    ) {
        // Every field that the confirmation below needs comes from this one response.
        val response = bleController.consecutiveRkeAction(actionType, actionParam, data)
        // 1 响应当前Task
        // 2 响应连续RKE的广播
        VehicleStatusObservableManager.notifyConsecutiveRkeConfirmation(
            keyId = bleController.keyId,
            functionId = response.functionId,
            actionId = response.action,
            statusId = response.status,
            proprietaryData = response.customData
        )
    }
}

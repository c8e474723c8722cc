/*
 * Asks the vehicle to turn status reporting on or off for the given entity IDs; the base task
 * supplies a BLE connection for keyId, and executeWithConnection only forwards entityIds and
 * enabled to requestVehicleStatus on it.
 */
package com.oplus.cardigitalkey.torderen.task

import android.content.Context
import com.oplus.cardigitalkey.torderen.ble.BleConnectionController
import com.oplus.cardigitalkey.torderen.ble.rke.requestVehicleStatus
import com.oplus.cardigitalkey.torderen.core.CallInfo
import kotlinx.coroutines.CoroutineScope
import org.torderen.android.digitalkey.ResultCallback

/**
 * 车辆状态请求任务
 */
class RequestVehicleStatusTask(
    keyId: ByteArray, private val entityIds: IntArray, private val enabled: Boolean,
    callback: ResultCallback<Unit>
) : AbstractTORDERENBleTask<Unit>(keyId, callback) {
    override suspend fun executeWithConnection(
        connector: BleConnectionController,
        context: Context,
        callInfo: CallInfo,
        scope: CoroutineScope
    ) {
        connector.requestVehicleStatus(entityIds, enabled)
    }
}

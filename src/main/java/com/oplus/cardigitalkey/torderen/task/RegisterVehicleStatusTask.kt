/*
 * Turns the vehicle status subscription on or off over BLE for one key, depending on enable. The
 * BLE base task supplies the connector through executeWithConnection; this class only chooses
 * which call to make on it.
 */
package com.oplus.cardigitalkey.torderen.task

import android.content.Context
import com.oplus.cardigitalkey.torderen.ble.BleConnectionController
import com.oplus.cardigitalkey.torderen.ble.rke.subscriptionVehicleStatus
import com.oplus.cardigitalkey.torderen.ble.rke.unsubscribeVehicleStatus
import com.oplus.cardigitalkey.torderen.core.CallInfo
import kotlinx.coroutines.CoroutineScope
import org.torderen.android.digitalkey.ResultCallback

internal class RegisterVehicleStatusTask(
    keyId: ByteArray,
    private val enable: Boolean,
    callback: ResultCallback<Unit>
) : AbstractTORDERENBleTask<Unit>(keyId, callback) {

    override suspend fun executeWithConnection(
        connector: BleConnectionController,
        context: Context,
        callInfo: CallInfo,
        scope: CoroutineScope
    ) {
        // true subscribes and false unsubscribes, so one class serves both directions.
        if (enable) {
            connector.subscriptionVehicleStatus()
        } else {
            connector.unsubscribeVehicleStatus()
        }
    }

}

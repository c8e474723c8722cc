/*
 * Registers a listener for one key's vehicle status on the call's session, then sends that
 * listener the key's current BLE auth and connection state.
 */
package com.oplus.cardigitalkey.torderen.task

import android.content.Context
import com.oplus.cardigitalkey.torderen.VehicleStatusListenerImpl
import com.oplus.cardigitalkey.torderen.ble.TORDERENBleConnectorManager
import com.oplus.cardigitalkey.torderen.ble.isConnected
import com.oplus.cardigitalkey.torderen.ble.rke.vehicleStatusObservable
import com.oplus.cardigitalkey.torderen.core.CallInfo
import com.oplus.cardigitalkey.torderen.core.getTaskWorkScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.torderen.android.digitalkey.ResultCallback

internal class RegisterVehicleStatusListenerTask(
    private val keyId: ByteArray,
    private val vehicleStatusListener: VehicleStatusListenerImpl,
    callback: ResultCallback<Unit>
) : AbstractTORDERENCallbackTask<Unit>(callback) {

    override suspend fun doExecute(context: Context, scope: CoroutineScope, callInfo: CallInfo) {
        val subscribeHandle =
            callInfo.session.vehicleStatusObservable
                .registerListener(keyId, vehicleStatusListener)
        // A null handle from registerListener is skipped; otherwise the listener keeps it as a
        // disposable handle.
        subscribeHandle?.let { vehicleStatusListener.addDisposableHandle(it) }
        val connector = TORDERENBleConnectorManager.findConnectorById(keyId)
        // This runs on the task work scope and is not awaited, so doExecute can return before
        // these callbacks run; if no connector matches keyId, no initial state is sent.
        getTaskWorkScope().launch {
            if (connector != null) {
                vehicleStatusListener.onBleAuthStatusChange(keyId, connector.bleAuthStatus)
                vehicleStatusListener.onConnectionStateChange(keyId, connector.isConnected)
            }
        }
    }

}

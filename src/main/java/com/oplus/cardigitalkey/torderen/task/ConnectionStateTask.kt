package com.oplus.cardigitalkey.torderen.task

import android.bluetooth.BluetoothProfile
import android.content.Context
import com.oplus.cardigitalkey.torderen.ble.TORDERENBleConnectorManager
import com.oplus.cardigitalkey.torderen.core.CallInfo
import kotlinx.coroutines.CoroutineScope
import org.torderen.android.digitalkey.ResultCallback

class ConnectionStateTask(
    private val keyId: ByteArray,
    callback: ResultCallback<Int>
) : AbstractTORDERENCallbackTask<Int>(callback) {
    
    override suspend fun doExecute(context: Context, scope: CoroutineScope, callInfo: CallInfo): Int {
        // A key with no connector reports STATE_DISCONNECTED rather than an error, so an unknown
        // key looks disconnected.
        return TORDERENBleConnectorManager.findConnectorById(keyId)?.bleAuthStatus
            ?: BluetoothProfile.STATE_DISCONNECTED
    }
    
}

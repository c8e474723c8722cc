package com.oplus.cardigitalkey.torderen.task

import android.bluetooth.BluetoothProfile
import android.content.Context
import com.oplus.cardigitalkey.torderen.ble.TORDERENBleConnectorManager
import com.oplus.cardigitalkey.torderen.core.CallInfo
import kotlinx.coroutines.j0_2
import org.torderen.android.digitalkey.d_2

class ConnectionStateTask(
    private val keyId: ByteArray,
    callback: d_2<Int>
) : AbstractTORDERENCallbackTask<Int>(callback) {
    
    override suspend fun doExecute(context: Context, scope: j0_2?, callInfo: CallInfo): Int {
        // A key with no connector reports STATE_DISCONNECTED rather than an error, so an unknown
        // key looks disconnected.
        return TORDERENBleConnectorManager.findConnectorById(keyId)?.getConnectionState()
            ?: BluetoothProfile.STATE_DISCONNECTED
    }
    
}

/*
 * Reports whether the BLE connector found for a key ID is currently connected.
 */
package com.oplus.cardigitalkey.torderen.task

import android.content.Context
import com.oplus.cardigitalkey.torderen.ble.TORDERENBleConnectorManager
import com.oplus.cardigitalkey.torderen.ble.isConnected
import com.oplus.cardigitalkey.torderen.core.CallInfo
import kotlinx.coroutines.CoroutineScope
import org.torderen.android.digitalkey.ResultCallback

/**
 * 检查设备连接状态
 */
class BleConnectionCheckTask(
    private val keyId: ByteArray,
    callback: ResultCallback<Boolean>
) : AbstractTORDERENCallbackTask<Boolean>(callback) {

    override suspend fun doExecute(context: Context, store: CoroutineScope, session: CallInfo): Boolean {
        val connectionController = TORDERENBleConnectorManager.findConnectorById(keyId)
        // Comparing with true turns both a missing connector and a disconnected one into false, so
        // the task never returns null.
        return connectionController?.isConnected == true
    }
}

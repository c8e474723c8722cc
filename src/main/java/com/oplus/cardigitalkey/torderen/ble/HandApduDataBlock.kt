/*
 * Runs a message's APDU block through the data process manager and replies on the connector, with
 * the result and 0x2000 on success, or empty data and 0x5FFF on any failure.
 */
package com.oplus.cardigitalkey.torderen.ble

import com.oplus.cardigitalkey.torderen.task.ApiException
import com.oplus.cardigitalkey.utils.Logger2
import com.oplus.cardigitalkey.utils.ProcessUtils

internal suspend fun handApduDataBlock(connector: BleConnectionController, message: BluetoothDataTransferMessage) {
    runCatching {
        DataProcessManager.runExecuteCommands(connector) {
            apduDataBlock(message)
        }
    }.onSuccess {
        Logger2.instance.debug("DataProcessManager", "handApduData onSuccess")
        sendMessage(connector, 0x0000, 0x2000, it)
    }.onFailure { e ->
        Logger2.instance.warn("DataProcessManager", "handApduData onFailure", e)
        val emptyData = BluetoothDataTransferMessage.getEmptyData()
        sendMessage(connector, 0x0000, 0x5FFF, emptyData)
        // 错误码为 -2 时结束当前进程
        if (e is ApiException && e.errorCode == -2) {
            ProcessUtils.killSelfProcess()
        }
    }
}

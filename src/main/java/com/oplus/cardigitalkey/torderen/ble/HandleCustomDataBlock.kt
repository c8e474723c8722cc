package com.oplus.cardigitalkey.torderen.ble

import com.oplus.cardigitalkey.utils.Logger2

/**
 *  处理厂商自定义
 */
internal suspend fun handleCustomDataBlock(
    connector: BleConnectionController,
    message: BluetoothDataTransferMessage,
) {
    // Any exception from building the response is caught here, so a failure still produces a reply
    // rather than escaping this suspend function.
    runCatching {
        // The reply is built from this connection's key id plus this message's payload.
        DataProcessManager.runBuildCustomResponse(connector.getKeyId(), message.data)
    }.onSuccess {
        Logger2.instance.debug("DataProcessManager", "handleCoustomData onSuccess")
        // A successful build sends the returned bytes with 0x0004 and 0x2000.
        sendMessage(connector, 0x0004, 0x2000, it)
    }.onFailure { e ->
        Logger2.instance.warn("DataProcessManager", "handleCoustomData onFailure", e)
        val emptyData = BluetoothDataTransferMessage.getEmptyData()
        // A failure keeps 0x0004 but sends 0x5FFF with an empty payload.
        sendMessage(connector, 0x0004, 0x5FFF, emptyData)
    }
}

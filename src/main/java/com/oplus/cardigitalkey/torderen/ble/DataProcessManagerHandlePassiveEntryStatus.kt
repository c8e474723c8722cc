/*
 * Looks up the connection's digital key, parses its open state from the hex OEM data and sends
 * that state to the vehicle as one status byte. Any exception along the way is caught by
 * runCatching and reported as -1 instead.
 */
package com.oplus.cardigitalkey.torderen.ble

import com.jalrovik.utils.AppUtil
import com.oplus.cardigitalkey.dkf.key.DigitalKeyManager
import com.oplus.cardigitalkey.dkf.key.DigitalKeyUtil
import com.oplus.cardigitalkey.torderen.ble.rke.sendStatusByte
import com.oplus.cardigitalkey.torderen.task.ApiException
import com.oplus.cardigitalkey.utils.ByteUtils
import com.oplus.cardigitalkey.utils.Logger2

/**
 * 从车钥匙的OEM数据中读取被动进入状态并发送给车辆，失败时发送-1
 *
 * @param connector BleConnectionController
 */
internal suspend fun handlePassiveEntryStatus(connector: BleConnectionController) {
    runCatching {
        val context = AppUtil.getAppContext()
        // A key that is not found throws ApiException(20100), so the vehicle gets -1 rather than a
        // stale state.
        val bleKey = DigitalKeyManager.getInstance(context).findKeyById(connector.keyId)
            ?: throw ApiException(20100)
        // The OEM data is a hex string that is decoded to bytes before parsing, and a decode or
        // parse exception also ends in onFailure.
        val openState = DigitalKeyUtil.parseOpenState(ByteUtils.hexToBytes(bleKey.oemData))
        return@runCatching openState
    }.onSuccess { openState ->
        Logger2.debug("DataProcessManager", "handlePassiveEntryStatus onSuccess")
        // toByte keeps only the low 8 bits, so a state of 256 would be sent as 0.
        connector.sendStatusByte(openState.toByte())
    }.onFailure {
        Logger2.error("DataProcessManager", "handlePassiveEntryStatus onFailure", it)
        connector.sendStatusByte(-1)
    }
}

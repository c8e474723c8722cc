/*
 * Parses a capability request as TLV and picks an action by tag 0x80: no tag means unsupported, a
 * value holding byte 0x81 sends capabilities, anything else goes to other capabilities.
 */
package com.oplus.cardigitalkey.torderen.ble

import com.oplus.cardigitalkey.dkf.adpu.tlv.TlvElementList
import com.oplus.cardigitalkey.utils.ByteUtils
import com.oplus.cardigitalkey.utils.Logger2

internal suspend fun handleDeviceCapabilityBlock(data: ByteArray, connector: BleConnectionController) {
    runCatching {
        val queryResult = TlvElementList(data).findByTag(byteArrayOf(0x80.toByte()))?.value
        if (queryResult == null) {
            DataProcessManager.runHandleUnsupportedRequest(connector)
        } else {
            Logger2.instance.debug("DataProcessManager", "handleDeviceCapability: query value = ${ByteUtils.toHex(queryResult)}")
            // contains checks every byte, so a value of 0x01 0x81 still sends the capability.
            if (queryResult.contains(0x81.toByte())) {
                DataProcessManager.runSendDeviceCapability(connector)
            } else {
                DataProcessManager.runHandleOtherCapabilities(connector)
            }
        }
    }.onFailure { ex ->
        Logger2.instance.error("DataProcessManager", "handleDeviceCapability: failed", ex)
        // Any exception from parsing or the chosen action falls back to the unsupported reply,
        // which is not itself caught.
        DataProcessManager.runHandleUnsupportedRequest(connector)
    }
}

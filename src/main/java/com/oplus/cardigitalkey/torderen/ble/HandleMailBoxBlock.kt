/*
 * Routes a mailbox TLV list to read or write handling by which tag is present, and sends an error
 * response when neither tag is found.
 */
package com.oplus.cardigitalkey.torderen.ble

import com.oplus.cardigitalkey.dkf.adpu.tlv.TlvElementList
import com.oplus.cardigitalkey.utils.Logger2

/**
 *   处理邮箱消息
 */
internal suspend fun handleMailBoxBlock(tlvList: TlvElementList, connector: BleConnectionController) {
    // Tag 0x80 is checked first, so a list holding both 0x80 and 0x81 is handled as a read.
    when {
        tlvList.findByTag(byteArrayOf(0x80.toByte())) != null -> {
            DataProcessManager.runHandleReadRequest(tlvList, connector)
        }

        tlvList.findByTag(byteArrayOf(0x81.toByte())) != null -> {
            DataProcessManager.runHandleWriteRequest(tlvList, connector)
        }

        else -> {
            Logger2.instance.info("DataProcessManager", "Invalid mailbox operation: no valid tag found")
            DataProcessManager.runSendErrorResponse(connector)
        }
    }
}

/*
 * Sends message type 1 with code 0x2000, carrying a fixed payload of two TLV elements, each with a
 * one-byte tag and one-byte value.
 */
package com.oplus.cardigitalkey.torderen.ble

import com.oplus.cardigitalkey.dkf.adpu.tlv.TlvElement
import com.oplus.cardigitalkey.dkf.adpu.tlv.toByteArray2

/**
 * 向车辆发送测距控制消息（标签0x50的值为1，标签0x51的值为-1）
 *
 * @param connector BleConnectionController
 */
internal suspend fun handleRangingControl(connector: BleConnectionController) {
    // Joining the encoded elements with + places the 0x50 element before the 0x51 element.
    connector.sendMessage(1, 0x2000,
        TlvElement(0x50.toByte().toByteArray2(),
            0x01.toByte().toByteArray2()).encode() + TlvElement(0x51.toByte().toByteArray2(), (-1).toByte().toByteArray2()).encode()
    )
}

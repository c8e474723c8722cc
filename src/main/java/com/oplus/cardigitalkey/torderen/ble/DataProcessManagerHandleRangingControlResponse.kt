/*
 * Reads tag 0x86 to decide the flag passed to requestMtu. It then replies with two TLV elements,
 * the second of which carries the returned MTU.
 */
package com.oplus.cardigitalkey.torderen.ble

import com.oplus.cardigitalkey.dkf.adpu.tlv.TlvElement
import com.oplus.cardigitalkey.dkf.adpu.tlv.TlvElementList
import com.oplus.cardigitalkey.dkf.adpu.tlv.toByteArray2
import kotlinx.coroutines.delay

/**
 * 根据标签0x86的值请求MTU，并向车辆回复测距控制消息
 *
 * @param tlv 收到的TLV列表
 * @param connector BleConnectionController
 */
internal suspend fun handleRangingControlResponse(tlv: TlvElementList, connector: BleConnectionController) {
    val necessityValue = tlv.findByTag(byteArrayOf(0x86.toByte()));
    // This is null when tag 0x86 is absent and true only for the exact single byte 0x01; null is
    // treated as false below.
    val necessityPresent = necessityValue?.valueBytes?.contentEquals(byteArrayOf(0x01))
    var mtuSize: Int = connector.requestMtu(necessityPresent ?: false);
    // mtuSize.toByte() keeps only the low eight bits, so 247 is sent as 0xF7 and 512 as 0x00.
    val element = TlvElement(
        0x50.toByte().toByteArray2(), 0x01.toByte().toByteArray2())
            .encode() + TlvElement(
        0x51.toByte().toByteArray2(), mtuSize.toByte().toByteArray2()).encode();

    // A zero MTU first sets notifications from the same flag and waits 200 ms before sending the
    // same payload.
    if(mtuSize == 0){
        connector.setNotifyEnabled(necessityPresent ?: false);
        delay(200)
        connector.sendMessage(1, 0x2000, element)
        return
    }
    connector.sendMessage(1, 0x2000, element)
}

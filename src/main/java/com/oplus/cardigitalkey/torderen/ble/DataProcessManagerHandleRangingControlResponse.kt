package com.oplus.cardigitalkey.torderen.ble

import com.oplus.cardigitalkey.dkf.adpu.tlv.TlvElement
import com.oplus.cardigitalkey.dkf.adpu.tlv.TlvElementList
import com.oplus.cardigitalkey.dkf.adpu.tlv.toByteArray2
import kotlinx.coroutines.delay

/**
 * 根据标签0x86的值准备测距，并向车辆回复测距控制消息
 *
 * @param tlv 收到的TLV列表
 * @param connector BleConnectionController
 */
internal suspend fun handleRangingControlResponse(tlv: TlvElementList, connector: BleConnectionController) {
    val necessityValue = tlv.findByTag(byteArrayOf(0x86.toByte()));
    // Null when tag 0x86 is absent. Only a value of exactly one byte 0x01 counts as true.
    val necessityPresent = necessityValue?.valueBytes?.contentEquals(byteArrayOf(0x01))
    var preStartResult: Int = connector.preStartCSMeasurementSession(necessityPresent ?: false);
    // preStartResult.toByte() keeps the low 8 bits, so 255 is sent as 0xFF.
    val element = TlvElement(
        0x50.toByte().toByteArray2(), 0x01.toByte().toByteArray2())
            .encode() + TlvElement(
        0x51.toByte().toByteArray2(), preStartResult.toByte().toByteArray2()).encode();

    // A zero result (ranging prepared) first starts the measurement session and waits 200 ms
    // before the same reply.
    if(preStartResult == 0){
        connector.startMeasurementSession(necessityPresent ?: false);
        delay(200)
        connector.sendMessage(1, 0x2000, element)
        return
    }
    connector.sendMessage(1, 0x2000, element)
}

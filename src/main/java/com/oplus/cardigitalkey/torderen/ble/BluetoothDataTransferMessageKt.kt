/*
 * Serialises a message into the big-endian frame that parse reads: a 6-byte header followed by the
 * payload. For example, a 3-byte payload gives 9 bytes, with bytes 4 and 5 holding 0x0003.
 */
package com.oplus.cardigitalkey.torderen.ble

import java.nio.ByteBuffer
import java.nio.ByteOrder

fun BluetoothDataTransferMessage.payloadLength(): Int {
    return data.size
}

fun BluetoothDataTransferMessage.toByteArray(): ByteArray {
    val byteBuffer = ByteBuffer.allocate(payloadLength() + 6)
    byteBuffer.order(ByteOrder.BIG_ENDIAN)
    byteBuffer.put(version.toByte())
    byteBuffer.put(type.toByte())
    byteBuffer.putShort(status.toShort())
    byteBuffer.putShort(payloadLength().toShort())
    byteBuffer.put(data)
    return byteBuffer.array()
}

/*
 * Unpacks a buffer of length-prefixed APDU commands, runs each one in turn, and packs each
 * response the same way: one length byte, then the bytes.
 */
package com.oplus.cardigitalkey.torderen.ble

import com.oplus.cardigitalkey.dkf.adpu.tlv.maskByte
import com.oplus.cardigitalkey.torderen.se.command.executeCommand
import com.oplus.cardigitalkey.torderen.se.toApdu
import com.oplus.cardigitalkey.utils.ByteUtils
import com.oplus.cardigitalkey.utils.Logger2
import com.oplus.cardigitalkey.utils.readBytes
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer

/**
 * 执行 apdu 命令
 */
internal suspend fun apduDataBlock(msg: BluetoothDataTransferMessage): ByteArray {
    val byteBuffer = ByteBuffer.wrap(msg.data)
    val resultBuff = ByteArrayOutputStream()
    while (byteBuffer.hasRemaining()) {
        // The prefix byte is masked with 255 and used as a count, so a prefix of 0x05 followed by
        // five bytes yields one five-byte command.
        val getLen = byteBuffer.get().maskByte(255)
        val apduData = byteBuffer.readBytes(getLen)
        Logger2.instance.debug("DataProcessManager", "apduData: ${ByteUtils.toHex(apduData)} ")
        val cmdApdu = apduData.toApdu()
        val apdu = cmdApdu.executeCommand()
        val byteArray = apdu.toBytes()
        // write(Int) keeps only the low byte of the size, so each response prefix takes one byte,
        // matching the input format.
        resultBuff.write(byteArray.size)
        resultBuff.write(byteArray)
    }
    return resultBuff.toByteArray()
}

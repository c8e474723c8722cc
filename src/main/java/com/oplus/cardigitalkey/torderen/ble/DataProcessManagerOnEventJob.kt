/*
 * Routes each incoming Bluetooth data-transfer message to a handler by its type, passing along the
 * shared connector. Types 1, 8 and 10 receive only the payload bytes, while types 0, 3, 4, 5 and 7
 * receive the whole message. Type 6 is handled inline and clears the command executor. The job is
 * a plain function object, so the caller invokes it once per received message.
 */
package com.oplus.cardigitalkey.torderen.ble

import com.oplus.cardigitalkey.dkf.adpu.tlv.maskByte
import com.oplus.cardigitalkey.dkf.adpu.tlv.toHexString
import com.oplus.cardigitalkey.utils.Logger2

/**
 * 蓝牙事件回调job
 *
 * @param connector BleConnectionController
 */
internal class DataProcessManagerOnEventJob(private val connector: BleConnectionController) : ((BluetoothDataTransferMessage) -> Unit) {

    override fun invoke(message: BluetoothDataTransferMessage) {
        // Every message is converted to bytes for this log line, whatever its type.
        Logger2.debug("DataProcessManager", "APDU ${message.convertToBytes().toHexString()}")
        // 处理过程中的异常被忽略
        runCatching<Unit> {
            //判断数据类型
            when (message.type) {
                0 -> {
                    runHandleApduData(connector, message)
                }

                1 -> {
                    runHandleRangingControl(connector, message.data)
                }

                3 -> {
                    runHandleVehicleProprietaryData(connector, message)
                }

                4 -> {
                    runHandleCustomData(connector,message)
                }

                5  -> {
                    runHandleEvent(connector, message)
                }

                // Clearing happens only when the payload is non-empty and its first byte, masked
                // with 0xFF, is zero; any other payload does nothing.
                6 -> {
                    //清空Apdu执行队列
                    if (message.data.isNotEmpty() && message.data[0].maskByte(0xFF) == 0) {
                        DataProcessManager.runClearCommandExecutor()
                    }
                }

                7  -> {
                    runHandlePassiveEntry(connector, message)
                }

                8  -> {
                    runHandleMailbox(connector, message.data)
                }

                10 -> {
                    runHandleCapabilityRequest(connector, message.data)
                }


                else -> {
                    // Unlisted types, such as 2 and 9, are only logged.
                    Logger2.debug("DataProcessManager", "type wrong onEvent else $message")
                }
            }
        }
    }
}

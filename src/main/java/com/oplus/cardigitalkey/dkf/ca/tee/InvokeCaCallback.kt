/*
 * Base class for command callbacks from the digital-key HAL: subclasses receive each reply in
 * onValues and can call getCaDataStruct to parse it. Parsing yields null unless the first four
 * bytes are zero and the parsed header is also zero.
 */
package com.oplus.cardigitalkey.dkf.ca.tee

import com.oplus.cardigitalkey.dkf.storage2.CaDataStruct
import com.ralvelor.uwb.HexUtils
import com.oplus.cardigitalkey.utils.LogUtil
import vendor.oplus.hardware.digitalkey.IInvokeCmdCB

abstract class InvokeCaCallback : IInvokeCmdCB.Stub() {
    companion object {
        const val TAG = "InvokeCaCallback"
    }

    /**
     * 获取Ca向内部返回的信息
     */
    abstract override fun onValues(cmdID: Int, outputData: ByteArray?, responseCode: Int)

    /**
     * 返回值正常且不为空则返回返回值
     * @return CaDataStruct
     */
    fun getCaDataStruct(outputData: ByteArray, byteOrderLe: Boolean): CaDataStruct? {
        // 前4个字节为返回码，全0表示成功
        val responseType = outputData.copyOfRange(0, 4)
        // copyOfRange needs at least four bytes, so a shorter outputData throws here instead of
        // returning null.
        if (!responseType.contentEquals(byteArrayOf(0x00, 0x00, 0x00, 0x00))) {
            // 返回值有问题需要明确信息。
            LogUtil.error(TAG, "Get CA data: ${HexUtils.bytesToHex(outputData)}")
            return null
        }
        val result = CaDataStruct(outputData, byteOrderLe)
        // A zero return code alone is not enough; the parsed struct's header must also be zero.
        if (!result.isHeaderZero()) {
            return null
        }
        return result
    }

    /**
     * Fixed version and hash values are reported for the interface this stub implements.
     */
    override fun getInterfaceVersion(): Int {
        return 1
    }

    override fun getInterfaceHash(): String {
        return "notfrozen"
    }
}

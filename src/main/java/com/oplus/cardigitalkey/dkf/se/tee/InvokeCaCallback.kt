/*
 * Implements the digital-key command callback, reporting a fixed interface version and hash and
 * leaving onValues to subclasses. getCaDataStruct accepts a response only when its first four
 * bytes are zero and the parsed CaDataStruct also reports a zero header. Otherwise it returns
 * null, logging the whole buffer in hex when the prefix check fails.
 */
package com.oplus.cardigitalkey.dkf.se.tee

import com.oplus.cardigitalkey.dkf.storage2.CaDataStruct
import com.oplus.cardigitalkey.utils.ByteUtils
import com.oplus.cardigitalkey.utils.Logger2
import vendor.oplus.hardware.digitalkey.IInvokeCmdCB

abstract class InvokeCaCallback : IInvokeCmdCB.Stub() {

    override fun getInterfaceVersion(): Int {
        return 1
    }

    override fun getInterfaceHash(): String {
        return "notfrozen"
    }

    abstract override fun onValues(type: Int, data: ByteArray, size: Int)

    fun getCaDataStruct(outputData: ByteArray, encode: Boolean): CaDataStruct? {
        // outputData must hold at least four bytes, or the copy below throws an
        // index-out-of-bounds exception.
        val bytePrefix = byteArrayOf(0x00, 0x00, 0x00, 0x00)
        // Copy prefix from outputData into bytePrefix
        System.arraycopy(outputData, 0, bytePrefix, 0, bytePrefix.size)
        return if (bytePrefix.contentEquals(byteArrayOf(0x00, 0x00, 0x00, 0x00))) {
            CaDataStruct(outputData, encode).let { caDataStruct ->
                if (caDataStruct.isHeaderZero()) {
                    caDataStruct
                } else {
                    null
                }
            }
        } else {
            Logger2.instance.error(TAG, "Get CA data: ${ByteUtils.toHex(outputData)}")
            null
        }
    }

    companion object {
        const val TAG = "InvokeCaCallback"
    }
}

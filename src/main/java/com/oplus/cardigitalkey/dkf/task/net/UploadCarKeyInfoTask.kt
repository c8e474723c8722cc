/*
 * Sends the details of one stored car key endpoint to the upload_carkey endpoint and reports
 * whether the server returned anything. The byte fields (cplc, keyId, vehicle identifier and
 * sigBits entries) are sent as hex strings. The BLE address and each of the four sigBits entries
 * are added only when they are non-null. Without a network connection it returns false and sends
 * nothing.
 */
package com.oplus.cardigitalkey.dkf.task.net

import com.google.gson.Gson
import com.oplus.cardigitalkey.CarDigitalKeyService
import com.oplus.cardigitalkey.dkf.storage.CarKeyEndpoint
import com.oplus.cardigitalkey.utils.ByteUtils
import com.oplus.cardigitalkey.utils.ConfigUtil
import com.oplus.cardigitalkey.utils.Logger2

class UploadCarKeyInfoTask : BasicNetTask() {

    override fun getUrl(): String {
        return "nfc/car-key/ccc/ca/v1/upload_carkey"
    }

    fun execute(endPoint: CarKeyEndpoint): Boolean {
        if (!CarDigitalKeyService.hasNetworkConnection()) {
            Logger2.error(TAG, "netWork is disconnected")
            return false
        }

        val cplc: String = ByteUtils.toHex(ConfigUtil.ConfigHelper.cplc())
        val keyId: String = ByteUtils.toHex(endPoint.keyId)
        val vehicleIdentifier: String =
            ByteUtils.toHex(endPoint.endpointConfiguration.vehicleIdentifier)
        val keyType: String = endPoint.type
        val vehicleOemName: String? = endPoint.vehicleOemName
        val requestMap: MutableMap<String?, Any?> = hashMapOf()
        requestMap["cplc"] = cplc
        requestMap["keyId"] = keyId
        requestMap["vehicleId"] = vehicleIdentifier
        // The pairing type and status are sent as stored, without any conversion.
        requestMap["pairingType"] = endPoint.mPairingType
        requestMap["keyType"] = keyType
        requestMap["oemName"] = vehicleOemName
        requestMap["status"] = endPoint.status
        // The BLE address key is left out entirely when the wireless configuration has no address.
        if (endPoint.deviceConfiguration.wirelessCapConfiguration.mWccConfiguration.mBleAddress != null) {
            val address: String = endPoint.deviceConfiguration.wirelessCapConfiguration.mWccConfiguration.mBleAddress!!
            requestMap["address"] = address
        }
        // sigBits entries 0 to 3 map, in order, to slotIdentBmp, slotIdentLst, vehiclePropDat and
        // keyAtt. Each is checked separately, so gaps are allowed.
        if (endPoint.mailBoxMapping.sigBits.get(0) != null) {
            val slotIndentBmp: String = ByteUtils.toHex(endPoint.mailBoxMapping.sigBits.get(0))
            requestMap["slotIdentBmp"] = slotIndentBmp
        }
        if (endPoint.mailBoxMapping.sigBits.get(1) != null) {
            val slotIndentLst: String =
                ByteUtils.toHex(endPoint.mailBoxMapping.sigBits.get(1))
            requestMap["slotIdentLst"] = slotIndentLst
        }
        if (endPoint.mailBoxMapping.sigBits.get(2) != null) {
            val vehiclePropDat: String =
                ByteUtils.toHex(endPoint.mailBoxMapping.sigBits.get(2))
            requestMap["vehiclePropDat"] = vehiclePropDat
        }
        if (endPoint.mailBoxMapping.sigBits.get(3) != null) {
            val keyAtt: String =
                ByteUtils.toHex(endPoint.mailBoxMapping.sigBits.get(3))
            requestMap["keyAtt"] = keyAtt
        }


        val jsonStr = Gson().toJson(requestMap)
        val result = post(jsonStr)

        Logger2.debug(TAG, "POST RESULT = $result")

        // Any non-empty response body counts as success. The body is never parsed.
        return result.length > 0
    }

    companion object {
        private const val DBG = false
        private const val TAG: String = "UploadCarKeyInfoTask"
    }
}

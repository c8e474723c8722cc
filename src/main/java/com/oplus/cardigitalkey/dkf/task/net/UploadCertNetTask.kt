/*
 * Uploads one certificate, as a hex string, to the upload-cer endpoint along with the cplc, name,
 * type and optional vehicle id. Success means the server returned a non-empty body.
 */
package com.oplus.cardigitalkey.dkf.task.net

import com.google.gson.Gson
import com.oplus.cardigitalkey.CarDigitalKeyService
import com.oplus.cardigitalkey.utils.ByteUtils
import com.oplus.cardigitalkey.utils.ConfigUtil
import com.oplus.cardigitalkey.utils.Logger2

class UploadCertNetTask : BasicNetTask() {

    override fun getUrl(): String {
        return "nfc/car-key/ccc/ca/v1/upload-cer"
    }

    fun execute(
        certificateHexString: String,
        certificateName: String,
        certDerOemId: Int,
        countryCode: String?,
        vid: String?,
    ): Boolean {
        // When uploads are disabled it returns true without contacting the network, so callers see
        // the same result as a completed upload.
        if (!ConfigUtil.ConfigHelper.isCertUploadEnabled()) {
            return true;
        }

        if (!CarDigitalKeyService.hasNetworkConnection()) {
            Logger2.error(TAG, "netWork is disconnected")
            return false
        }

        val cplc: String = ByteUtils.toHex(ConfigUtil.ConfigHelper.cplc())
        val requestMap: MutableMap<String?, Any?> = hashMapOf()
        requestMap["cplc"] = cplc
        requestMap["certificateHexString"] = certificateHexString
        requestMap["certificateName"] = certificateName
        requestMap["certificateType"] = certDerOemId
        // countryCode is sent under the "automakerName" key.
        requestMap["automakerName"] = countryCode
        // vehicleId is sent only when vid is present.
        if (vid != null) {
            requestMap["vehicleId"] = vid
        }

        val jsonStr = Gson().toJson(requestMap)
        val result = post(jsonStr)

        Logger2.debug(TAG, "POST RESULT = $result")

        // The response body is only checked for length. Its content is never parsed.
        return result.length > 0
    }

    companion object {
        private const val TAG: String = "UploadCertNetTask"
        private const val DBG = false
    }
}

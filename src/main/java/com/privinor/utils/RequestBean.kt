/*
 * Describes a client request and builds encrypted request envelopes. The constructor's vals must
 * be given, while the vars default to empty strings, null or zero so callers can fill them later.
 * encryptBody turns a map into JSON, encrypts it under a key generated on each call, then
 * RSA-encrypts that key and returns both in an EncryptRequestBean.
 */
package com.privinor.utils

import androidx.annotation.Keep
import com.google.gson.Gson
import com.oplus.cardigitalkey.utils.AesUtils
import com.oplus.cardigitalkey.utils.CipherUtil
import com.oplus.cardigitalkey.utils.Logger2
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import java.security.spec.InvalidKeySpecException
import javax.crypto.BadPaddingException
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException

@Keep
data class RequestBean(
    val appPkg: String,
    val versionCode: Long,
    val appVersion: String,
    val osVersion: String,
    val timestamp: String,

    var token: String = "",
    var deviceId: String = "",
    var apId: String = "",
    var companyId: String = "",

    var data: Any? = null,

    var carIds: List<String>? = null,
    var taskId: String? = null,
    var carId: String? = null,
    var vehicleControlType: Int = 0,
    var bindType: String = "",
    var typeCode: String = ""
) {


    companion object {
        const val TAG = "RequestBean"

        /** Serializes the body, encrypts it with a fresh AES key and wraps that key with RSA. */
        @Throws(
            InvalidKeyException::class,
            NoSuchAlgorithmException::class,
            InvalidKeySpecException::class,
            BadPaddingException::class,
            IllegalBlockSizeException::class,
            NoSuchPaddingException::class
        )
        fun encryptBody(body: Map<String, Any?>): EncryptRequestBean {

            val bodyString = Gson().toJson(body)
            // Logs only the JSON length, never its content.
            Logger2.logDebug(TAG, "body length: ${bodyString.length}")
            val aesKeyBase64 = AesUtils.generateKey()
            val content = AesUtils.encryptWithAesCtrRaw(aesKeyBase64, bodyString)
            // The same key value that encrypted content is RSA-encrypted here, so a receiver must
            // recover it before reading content.
            val key = CipherUtil.encryptWithRsa(aesKeyBase64)
            return EncryptRequestBean(key = key, content = content)
        }
    }


}

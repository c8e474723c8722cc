package com.oplus.cardigitalkey.dkf.manager

import android.annotation.SuppressLint
import android.content.Context
import com.oplus.cardigitalkey.dkf.storage.CarKeyEndpoint
import com.oplus.cardigitalkey.utils.ByteUtils

@SuppressLint("StaticFieldLeak")
class PduVerifier private constructor(private val appContext: Context){

    companion object {
        private var instance: PduVerifier? = null
        fun getInstance(context: Context): PduVerifier {
            if (instance == null) {
                instance = PduVerifier(context)
            }
            return instance!!
        }
    }

    /**
     * Asks for the user authentication the key's policy needs, and sends the frame to the car only
     * when it passes. The result comes later, so this returns true once the request is made.
     */
    fun verifyPdu(
        endpoint: CarKeyEndpoint,
        formatPdu: ByteArray
    ): Boolean {
        val keyId = endpoint.keyId ?: return false
        CarKeyUAManager.getOrCreateInstance(appContext).executeUa(ByteUtils.toHex(keyId)) { _, result ->
            if (result == 0) {
                CarKeyBleManager.sendData(endpoint.mDevice, formatPdu)
            }
        }
        return true
    }
}

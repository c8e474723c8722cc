package com.oplus.cardigitalkey.dkf.manager

import android.annotation.SuppressLint
import android.content.Context
import com.oplus.cardigitalkey.dkf.storage.CarKeyEndpoint

@SuppressLint("StaticFieldLeak")
internal class PduVerifier private constructor(private val appContext: Context){

    companion object {
        private var instance: PduVerifier? = null
        fun getInstance(context: Context): PduVerifier {
            if (instance == null) {
                instance = PduVerifier(context)
            }
            return instance!!
        }
    }

    fun verifyPdu(
        endpoint: CarKeyEndpoint,
        formatPdu: ByteArray
    ): Boolean {
        return true
    }
}

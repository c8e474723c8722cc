/*
 * Answers a key info query for the calling package. It loads every stored key for
 * callInfo.packageName, converts each one to DigitalKeyData and passes the list to the callback.
 * With a null keyId all keys are returned. With a keyId only the matching key is returned, or an
 * empty list when nothing matches. Any failure is reported through reportErrorCode with -1 instead
 * of being thrown.
 */
package com.oplus.cardigitalkey.torderen.task

import android.content.Context
import com.jalrovik.utils.AppUtil
import com.google.gson.Gson
import com.oplus.cardigitalkey.dkf.key.DigitalKeyManager
import com.oplus.cardigitalkey.dkf.key.toDigitalKeyData
import com.oplus.cardigitalkey.dkf.storage2.TorderenDkDatabean
import com.oplus.cardigitalkey.torderen.core.CallInfo
import com.oplus.cardigitalkey.utils.ByteUtils
import com.oplus.cardigitalkey.utils.Logger2
import kotlinx.coroutines.CoroutineScope
import org.torderen.android.digitalkey.DigitalKeyData
import org.torderen.android.digitalkey.ResultCallback

class GetDigitalKeyInfoTask(
    private val keyId: ByteArray?,
    private val callback: ResultCallback<List<DigitalKeyData>>
) : TorderenTask {
    companion object {
        private const val TAG = "GetDigitalKeyInfoTask"
    }

    override suspend fun execute(context: Context, callInfo: CallInfo, scope: CoroutineScope) {
        Logger2.debug(TAG, "execute, keyId: ${ByteUtils.toHex(keyId)}")
        try {
            // This shadows the context parameter with the application context.
            val context = AppUtil.getAppContext()
            val digitalKeyManager = DigitalKeyManager.getInstance(context)
            val list: List<TorderenDkDatabean> =
                digitalKeyManager.getAllDigitalKeyData(callInfo.packageName)
            if (keyId == null) {
                if (list.isEmpty()) {
                    callback.onResult(emptyList())
                } else {
                    callback.onResult(list.map {
                        Logger2.debug(TAG, "execute: ${Gson().toJson(it)}")
                        it.toDigitalKeyData()
                    }.toList())
                }
            } else {
                // Both sides are uppercased, so a stored id in lower or mixed case still matches.
                // For example, a stored "0a1b" matches the bytes 0x0A, 0x1B.
                val keyHex = ByteUtils.toHex(keyId).uppercase()
                val dkData: TorderenDkDatabean? = list.firstOrNull {
                    it.keyId.uppercase() == keyHex
                }
                val data = dkData?.toDigitalKeyData()
                Logger2.debug(TAG, "execute: ${Gson().toJson(data)}")
                if (data == null) {
                    callback.onResult(emptyList())
                } else {
                    callback.onResult(listOf(data))
                }
            }
        } catch (e: Exception) {
            // Any Exception ends up as code -1, including one thrown by the callback itself.
            Logger2.error(TAG, "Exception: $e")
            callback.reportErrorCode(-1)
        }
    }
}

/*
 * Reads the key index from a stored key's hex-decoded oemData and returns it to the
 * callback-handling base class.
 */
package com.oplus.cardigitalkey.torderen.task

import android.content.Context
import com.jalrovik.utils.AppUtil
import com.oplus.cardigitalkey.dkf.key.DigitalKeyManager
import com.oplus.cardigitalkey.dkf.key.DigitalKeyUtil
import com.oplus.cardigitalkey.torderen.core.CallInfo
import com.oplus.cardigitalkey.utils.ByteUtils
import kotlinx.coroutines.CoroutineScope
import org.torderen.android.digitalkey.ResultCallback

class KeyIndexTask(
    private val keyId: ByteArray,
    private val keyType: Int,
    callback: ResultCallback<Int>
) : AbstractTORDERENCallbackTask<Int>(callback){
    override suspend fun doExecute(context: Context, scope: CoroutineScope, callInfo: CallInfo): Int {
        // The let block yields the index; a missing key makes the elvis throw ApiException 20100,
        // the code KeyExistsTask also uses for a missing key.
        return DigitalKeyManager.getInstance(AppUtil.getAppContext()).findKeyById(keyId)?.let {
            val oemData = ByteUtils.hexToBytes(it.oemData)
            DigitalKeyUtil.getKeyIndex(oemData)
        } ?: throw ApiException(20100)

    }
}

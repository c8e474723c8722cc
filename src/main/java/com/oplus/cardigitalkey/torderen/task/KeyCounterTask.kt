/*
 * Reports a stored key's counter, read from its hex-decoded oemData, through the callback. It
 * implements TorderenTask directly, so it calls the callback itself and reports 20100 when the key
 * is missing.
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

class KeyCounterTask(private val keyId: ByteArray, private val callback: ResultCallback<Int>) : TorderenTask {

    override suspend fun execute(
        context: Context,
        callInfo: CallInfo,
        scope: CoroutineScope
    ) {
        DigitalKeyManager.getInstance(AppUtil.getAppContext()).findKeyById(keyId)?.let {
            val oemData = ByteUtils.hexToBytes(it.oemData)
            val keyCounter = DigitalKeyUtil.getKeyCounter(oemData)
            // A raw counter of 0xFF is reported as 0; any other value is reported one higher, e.g.
            // 3 becomes 4.
            if (keyCounter == 0xFF){
                callback.onResult(0)
            } else {
                callback.onResult(keyCounter + 1)
            }
        } ?: callback.reportErrorCode(20100)
    }

    companion object
}

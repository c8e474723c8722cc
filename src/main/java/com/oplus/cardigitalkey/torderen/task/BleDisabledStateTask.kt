/*
 * Answers whether a stored key has BLE disabled: it finds the key by id, reads a flag from its
 * hex-decoded oemData and reports true through the callback only when that flag equals 0x01. It
 * implements TorderenTask directly, so it calls the callback itself rather than returning a value.
 */
package com.oplus.cardigitalkey.torderen.task

import android.content.Context
import com.jalrovik.utils.AppUtil
import com.oplus.cardigitalkey.dkf.key.DigitalKeyManager
import com.oplus.cardigitalkey.dkf.key.DigitalKeyUtil
import com.oplus.cardigitalkey.torderen.core.CallInfo
import com.oplus.cardigitalkey.utils.ByteUtils
import com.oplus.cardigitalkey.utils.Logger2
import kotlinx.coroutines.CoroutineScope
import org.torderen.android.digitalkey.ResultCallback

class BleDisabledStateTask(private val keyId: ByteArray, private val callback: ResultCallback<Boolean>) : TorderenTask {
    companion object {
        private const val TAG = "GetKeyBleDisabledTask"
    }

    override suspend fun execute(
        context: Context,
        callInfo: CallInfo,
        scope: CoroutineScope
    ) {
        Logger2.debug(
            TAG,
            "executeTask keyId: ${ByteUtils.toHex(keyId)}"
        )

        // When no key matches the id, the elvis branch reports error code 20100 instead of a
        // result.
        DigitalKeyManager.getInstance(AppUtil.getAppContext()).findKeyById(keyId)?.let {
            val keyFlag = DigitalKeyUtil.getBleDisabledFlag(ByteUtils.hexToBytes(it.oemData))
            callback.onResult(keyFlag == 0x01)
        } ?: callback.reportErrorCode(20100)
    }
}

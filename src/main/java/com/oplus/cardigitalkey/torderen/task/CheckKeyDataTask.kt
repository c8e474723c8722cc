/*
 * Looks up the digital key by ID and answers whether it still needs a bond request, and fails when
 * the key is unknown.
 */
package com.oplus.cardigitalkey.torderen.task

import android.content.Context
import com.oplus.cardigitalkey.dkf.key.DigitalKeyManager
import com.oplus.cardigitalkey.torderen.ble.BleKeyUtils
import com.oplus.cardigitalkey.torderen.core.CallInfo
import kotlinx.coroutines.CoroutineScope
import org.torderen.android.digitalkey.ResultCallback

class CheckKeyDataTask(
    private val keyId: ByteArray,
    callback: ResultCallback<Boolean>
) : AbstractTORDERENCallbackTask<Boolean>(callback) {

    override suspend fun doExecute(context: Context, store: CoroutineScope, callInfo: CallInfo): Boolean {
        val digitalKey = DigitalKeyManager.getInstance(context).findKeyById(keyId)
        if (digitalKey == null) {
            // An unknown key ID stops the task with ApiException code 20100 instead of returning a
            // result.
            throw ApiException(20100, "digital key is null")
        }
        return BleKeyUtils.needsBondRequest(digitalKey)
    }
}

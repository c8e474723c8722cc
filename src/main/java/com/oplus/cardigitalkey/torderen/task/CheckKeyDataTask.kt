package com.oplus.cardigitalkey.torderen.task

import android.content.Context
import com.oplus.cardigitalkey.dkf.key.DigitalKeyManager
import com.oplus.cardigitalkey.torderen.ble.BleKeyUtils
import com.oplus.cardigitalkey.torderen.core.CallInfo
import kotlinx.coroutines.j0_2
import org.torderen.android.digitalkey.d_2

class CheckKeyDataTask(
    private val keyId: ByteArray,
    callback: d_2<Boolean>
) : AbstractTORDERENCallbackTask<Boolean>(callback) {

    override suspend fun doExecute(context: Context, store: j0_2, callInfo: CallInfo): Boolean {
        val digitalKey = DigitalKeyManager.getInstance(context).findKeyById(keyId)
        if (digitalKey == null) {
            throw ApiException(20100, "digital key is null")
        }
        // A missing key throws ApiException 20100 instead of returning false, so callers can tell
        // an unknown key from one needing no bond request.
        return BleKeyUtils.needsBondRequest(digitalKey)
    }
}

/*
 * Returns the stored vehicle profile string for one key of the calling package. The key is matched
 * by the uppercased hex of keyId. doExecute hands the value back by returning it and never calls
 * the callback itself. Failures are thrown as ApiException: 20100 when no key matches, and -1 when
 * the matching key has no profile.
 */
package com.oplus.cardigitalkey.torderen.task

import android.content.Context
import com.jalrovik.utils.AppUtil
import com.oplus.cardigitalkey.dkf.key.DigitalKeyManager
import com.oplus.cardigitalkey.torderen.core.CallInfo
import com.oplus.cardigitalkey.utils.ByteUtils
import com.oplus.cardigitalkey.utils.Logger2
import kotlinx.coroutines.CoroutineScope
import org.torderen.android.digitalkey.ResultCallback

class GetVehicleProfileTask(
    private val keyId: ByteArray,
    callback: ResultCallback<String>
) : AbstractTORDERENCallbackTask<String>(callback) {
    companion object {
        private const val TAG = "GetVehicleProfileTask"
    }

    override suspend fun doExecute(
        context: Context,
        scope: CoroutineScope,
        callInfo: CallInfo
    ): String {
        val ctx = AppUtil.getAppContext()
        val manager = DigitalKeyManager.getInstance(ctx)
        val list = manager.getAllDigitalKeyData(callInfo.packageName)
        // Uppercasing both sides makes the hex comparison case-insensitive, the same as in
        // GetDigitalKeyInfoTask.
        val keyHex = ByteUtils.toHex(keyId).uppercase()
        val dkData = list.firstOrNull { it.keyId.uppercase() == keyHex }
            ?: throw ApiException(20100, "key not exist")

        Logger2.debugLong(TAG, "vehicleProfile = ${dkData.vehicleProfile}")
        return dkData.vehicleProfile ?: throw ApiException(-1, "vehicleProfile is null")
    }
}

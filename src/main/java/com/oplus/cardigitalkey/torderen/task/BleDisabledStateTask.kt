package com.oplus.cardigitalkey.torderen.task

import android.content.Context
import com.jalrovik.utils.AppUtil
import com.oplus.cardigitalkey.dkf.key.DigitalKeyManager
import com.oplus.cardigitalkey.dkf.key.DigitalKeyUtil
import com.oplus.cardigitalkey.torderen.core.CallInfo
import com.oplus.cardigitalkey.utils.ByteUtils
import com.oplus.cardigitalkey.utils.Logger2
import kotlinx.coroutines.j0_2
import org.torderen.android.digitalkey.d_2

class BleDisabledStateTask(private val keyId: ByteArray, private val callback: d_2<Boolean>) : TorderenTask {
    companion object {
        /**
         * TAG differs from the class name; search the logs for this string.
         */
        private const val TAG = "GetKeyBleDisabledTask"
    }

    override suspend fun execute(
        context: Context,
        callInfo: CallInfo,
        scope: j0_2?
    ) {
        Logger2.debug(
            TAG,
            "executeTask keyId: ${ByteUtils.toHex(keyId)}"
        )

        // The lookup uses the application context, and a missing key reports 20100 through the
        // callback instead of throwing.
        DigitalKeyManager.getInstance(AppUtil.getAppContext()).findKeyById(keyId)?.let {
            val keyFlag = DigitalKeyUtil.getBleDisabledFlag(ByteUtils.hexToBytes(it.oemData))
            // Only flag value 0x01 gives true; any other value gives false.
            callback.onResult(keyFlag == 0x01)
        } ?: reportErrorCode(callback, 20100)
    }
}

package com.oplus.cardigitalkey.torderen.task

import android.content.Context
import com.oplus.cardigitalkey.dkf.key.DigitalKeyManager
import com.oplus.cardigitalkey.torderen.core.CallInfo
import com.oplus.cardigitalkey.torderen.core.hasBluetoothPermissions
import kotlinx.coroutines.j0_2
import org.torderen.android.digitalkey.d_2

/**
 * Task for checking if a key exists.
 */
class KeyExistsTask(
    private val keyId: ByteArray,
    callback: d_2<Boolean>
) : AbstractTORDERENCallbackTask<Boolean>(callback) {

    override suspend fun doExecute(
        context: Context,
        scope: j0_2?,
        callInfo: CallInfo
    ): Boolean {
        // check key exists
        val digitalKey = DigitalKeyManager.getInstance(context).findKeyById(keyId)
        // A missing key throws 20100 rather than returning false.
        digitalKey ?: throw ApiException(20100, "key not exist!")
        // Returns false when Bluetooth permissions are missing, even if the key exists.
        return context.hasBluetoothPermissions()
    }
}

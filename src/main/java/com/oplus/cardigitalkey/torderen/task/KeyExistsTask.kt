/*
 * Checks that a key is stored and then reports whether the app holds Bluetooth permissions, so a
 * true result needs both.
 */
package com.oplus.cardigitalkey.torderen.task

import android.content.Context
import com.oplus.cardigitalkey.dkf.key.DigitalKeyManager
import com.oplus.cardigitalkey.torderen.core.CallInfo
import com.oplus.cardigitalkey.torderen.core.hasBluetoothPermissions
import kotlinx.coroutines.CoroutineScope
import org.torderen.android.digitalkey.ResultCallback

/**
 * Task for checking if a key exists.
 */
class KeyExistsTask(
    private val keyId: ByteArray,
    callback: ResultCallback<Boolean>
) : AbstractTORDERENCallbackTask<Boolean>(callback) {

    override suspend fun doExecute(
        context: Context,
        scope: CoroutineScope,
        callInfo: CallInfo
    ): Boolean {
        // check key exists
        val digitalKey = DigitalKeyManager.getInstance(context).findKeyById(keyId)
        // A missing key ends the task with ApiException 20100 before permissions are checked, so a
        // false result only ever means permissions are lacking.
        digitalKey ?: throw ApiException(20100, "key not exist!")
        return hasBluetoothPermissions(context)
    }
}

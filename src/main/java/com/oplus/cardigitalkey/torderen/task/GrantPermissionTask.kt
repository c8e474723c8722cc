/*
 * Looks up a digital key by its id and requests all permissions tied to that key; the result is
 * Unit, so the outcome is only whether doExecute completes or throws.
 */
package com.oplus.cardigitalkey.torderen.task

import android.content.Context
import com.oplus.cardigitalkey.dkf.key.DigitalKeyManager
import com.oplus.cardigitalkey.torderen.core.CallInfo
import com.oplus.cardigitalkey.torderen.core.requestAllPermissions
import kotlinx.coroutines.CoroutineScope
import org.torderen.android.digitalkey.ResultCallback

internal class GrantPermissionTask(
    private val keyId: ByteArray,
    private val callback: ResultCallback<Unit>
) : AbstractTORDERENCallbackTask<Unit>(callback) {

    override suspend fun doExecute(context: Context, scope: CoroutineScope, callInfo: CallInfo) {
        // A missing key ends the task with ApiException code 20100 before any permission request
        // is made.
        val databean = DigitalKeyManager.getInstance(context).findKeyById(keyId)
            ?: throw ApiException(20100, "key not exist!")
        requestAllPermissions(context, databean)
    }

}

/*
 * Removes a key ID from the vehicle status observable reached through the caller's session, and
 * does not use context or store.
 */
package com.oplus.cardigitalkey.torderen.task

import android.content.Context
import com.oplus.cardigitalkey.torderen.ble.rke.vehicleStatusObservable
import com.oplus.cardigitalkey.torderen.core.CallInfo
import kotlinx.coroutines.CoroutineScope
import org.torderen.android.digitalkey.ResultCallback

class RemoveRkeyTask(
    private val keyId: ByteArray,
    callback: ResultCallback<Unit>
) : AbstractTORDERENCallbackTask<Unit>(callback) {
    override suspend fun doExecute(context: Context, store: CoroutineScope, session: CallInfo) {
        // vehicleStatusObservable is an extension property read from the inner session object of
        // CallInfo.
        session.session.vehicleStatusObservable.removeKey(keyId)
    }
}

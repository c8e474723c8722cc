package com.oplus.cardigitalkey.torderen.task

import android.content.Context
import com.oplus.cardigitalkey.torderen.ble.rke.getVehicleStatusObservable2
import com.oplus.cardigitalkey.torderen.core.CallInfo
import kotlinx.coroutines.j0_2
import org.torderen.android.digitalkey.d_2

class RemoveRkeyTask(
    private val keyId: ByteArray,
    callback: d_2<Unit>
) : AbstractTORDERENCallbackTask<Unit>(callback) {
    override suspend fun doExecute(context: Context, store: j0_2, session: CallInfo) {
        // The observable is picked by session.session, so the caller's session decides where keyId
        // is removed.
        getVehicleStatusObservable2(session.session).removeKey(keyId)
    }
}

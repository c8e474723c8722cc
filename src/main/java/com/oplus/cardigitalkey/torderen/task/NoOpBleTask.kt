package com.oplus.cardigitalkey.torderen.task

import android.content.Context
import com.oplus.cardigitalkey.torderen.ble.BleConnectionController
import com.oplus.cardigitalkey.torderen.core.CallInfo
import kotlinx.coroutines.CoroutineScope
import org.torderen.android.digitalkey.ResultCallback

class NoOpBleTask(
    keyId: ByteArray,
    callback: ResultCallback<Unit>
) : AbstractTORDERENBleTask<Unit>(keyId, callback) {
    /**
     * The body is empty; any effect of running this task comes from AbstractTORDERENBleTask, keyed by
     * keyId.
     */
    override suspend fun executeWithConnection(
        connection: BleConnectionController,
        context: Context,
        session: CallInfo,
        store: CoroutineScope
    ) {
    }
}

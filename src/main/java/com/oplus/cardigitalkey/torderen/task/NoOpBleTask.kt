package com.oplus.cardigitalkey.torderen.task

import android.content.Context
import com.oplus.cardigitalkey.torderen.ble.BleConnectionController
import com.oplus.cardigitalkey.torderen.core.CallInfo
import kotlinx.coroutines.j0_2
import org.torderen.android.digitalkey.d_2

class NoOpBleTask(
    keyId: ByteArray,
    callback: d_2<Unit>
) : AbstractTORDERENBleTask<Unit>(keyId, callback) {
    /**
     * The body is empty; any effect of running this task comes from AbstractTORDERENBleTask, keyed by
     * keyId.
     */
    override suspend fun executeWithConnection(
        connection: BleConnectionController,
        context: Context,
        session: CallInfo,
        store: j0_2
    ) {
    }
}

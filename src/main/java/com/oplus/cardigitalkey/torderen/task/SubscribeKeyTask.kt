/*
 * Registers a caller's DataConsumer as the data listener for one digital key, keyed by key ID and
 * calling package name, and ResetKeyTask removes it again.
 */
package com.oplus.cardigitalkey.torderen.task

import android.content.Context
import com.jalrovik.utils.AppUtil
import com.oplus.cardigitalkey.dkf.key.DigitalKeyManager
import com.oplus.cardigitalkey.torderen.core.CallInfo
import kotlinx.coroutines.CoroutineScope
import org.torderen.android.digitalkey.ResultCallback
import org.torderen.android.digitalkey.DataConsumer

class SubscribeKeyTask(
    private val keyId: ByteArray,
    private val listener: DataConsumer,
    callback: ResultCallback<Unit>
) : AbstractTORDERENCallbackTask<Unit>(callback) {
    override suspend fun doExecute(context: Context, store: CoroutineScope, session: CallInfo) {
        // The listener is passed as a reference to its accept method, so DigitalKeyManager calls
        // the consumer directly.
        DigitalKeyManager.getInstance(AppUtil.getAppContext())
            .registerListener(keyId, session.packageName, listener::accept)
    }
}

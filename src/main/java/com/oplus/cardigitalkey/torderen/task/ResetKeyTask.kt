/*
 * Undoes SubscribeKeyTask by unregistering the listener stored under this key ID and the calling
 * package name.
 */
package com.oplus.cardigitalkey.torderen.task

import android.content.Context
import com.jalrovik.utils.AppUtil
import com.oplus.cardigitalkey.dkf.key.DigitalKeyManager
import com.oplus.cardigitalkey.torderen.core.CallInfo
import kotlinx.coroutines.CoroutineScope
import org.torderen.android.digitalkey.ResultCallback

class ResetKeyTask(
    private val keyId: ByteArray,
    callback: ResultCallback<Unit>
) : AbstractTORDERENCallbackTask<Unit>(callback) {
    override suspend fun doExecute(context: Context, store: CoroutineScope, session: CallInfo) {
        // The application context is used rather than the passed context, with the same key ID and
        // package pair that SubscribeKeyTask registers under.
        DigitalKeyManager.getInstance(AppUtil.getAppContext())
            .unregisterListener(keyId, session.packageName)
    }
}

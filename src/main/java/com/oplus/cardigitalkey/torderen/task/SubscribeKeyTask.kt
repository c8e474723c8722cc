package com.oplus.cardigitalkey.torderen.task

import android.content.Context
import com.jalrovik.utils.AppUtil
import com.oplus.cardigitalkey.dkf.key.DigitalKeyManager
import com.oplus.cardigitalkey.torderen.core.CallInfo
import kotlinx.coroutines.j0_2
import org.torderen.android.digitalkey.d_2
import org.torderen.android.digitalkey.j_2

class SubscribeKeyTask(
    private val keyId: ByteArray,
    private val listener: j_2,
    callback: d_2<Unit>
) : AbstractTORDERENCallbackTask<Unit>(callback) {
    override suspend fun doExecute(context: Context, store: j0_2, session: CallInfo) {
        // Registers under keyId and the caller's package name, the same pair ResetKeyTask passes
        // to unregisterListener.
        DigitalKeyManager.getInstance(AppUtil.getAppContext())
            .registerListener(keyId, session.packageName, listener)
    }
}

package com.oplus.cardigitalkey.torderen.task

import android.content.Context
import com.jalrovik.utils.AppUtil
import com.oplus.cardigitalkey.dkf.key.DigitalKeyManager
import com.oplus.cardigitalkey.torderen.core.CallInfo
import kotlinx.coroutines.j0_2
import org.torderen.android.digitalkey.d_2

class ResetKeyTask(
    private val keyId: ByteArray,
    callback: d_2<Unit>
) : AbstractTORDERENCallbackTask<Unit>(callback) {
    override suspend fun doExecute(context: Context, store: j0_2, session: CallInfo) {
        // Undoes SubscribeKeyTask by passing the same keyId and caller package name it registered
        // with.
        DigitalKeyManager.getInstance(AppUtil.getAppContext())
            .unregisterListener(keyId, session.packageName)
    }
}

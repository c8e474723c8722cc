/*
 * Returns a slice of the bytes stored for a key, read from a database-backed repository at the
 * caller's offset and length. The key must first exist in DigitalKeyManager; the repository then
 * serves the read.
 */
package com.oplus.cardigitalkey.torderen.task

import android.content.Context
import com.jalrovik.utils.AppUtil
import com.oplus.cardigitalkey.dkf.key.DigitalKeyManager
import com.oplus.cardigitalkey.dkf.storage2.TorderenDigitalKeyRepo
import com.oplus.cardigitalkey.dkf.storage2.TorderenDigitalKeyRepoFactory
import com.oplus.cardigitalkey.dkf.storage2.OperateType
import kotlinx.coroutines.CoroutineScope
import org.torderen.android.digitalkey.ResultCallback
import com.oplus.cardigitalkey.torderen.core.CallInfo

internal class ReadMailBoxTask(
    private val keyId: ByteArray,
    private val offset: Int,
    private val length: Int,
    callback: ResultCallback<ByteArray>
) : AbstractTORDERENCallbackTask<ByteArray>(callback) {

    /**
     * Built on first use with the application context, not the context passed to doExecute, and
     * reused for later reads through this task object.
     */
    private val digitalKeyRepo: TorderenDigitalKeyRepo by lazy {
        TorderenDigitalKeyRepoFactory.createRepo(AppUtil.getAppContext(), OperateType.DB)
    }

    override suspend fun doExecute(context: Context, scope: CoroutineScope, callInfo: CallInfo): ByteArray {
        // This is only an existence check: the returned key is discarded, and offset and length go
        // to the repository as given.
        if (DigitalKeyManager.getInstance(context).findKeyById(keyId) == null) {
            throw ApiException(20100, "digital key is null")
        }
        return digitalKeyRepo.readFileSlice(keyId, offset, length)
    }

}

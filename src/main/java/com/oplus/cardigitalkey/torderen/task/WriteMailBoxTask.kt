/*
 * Confirms the key is stored, then hands the key id, status and data to the database-backed
 * repository's verifySignature. The task returns Unit to the callback-handling base class.
 */
package com.oplus.cardigitalkey.torderen.task

import android.content.Context
import com.jalrovik.utils.AppUtil
import com.oplus.cardigitalkey.dkf.key.DigitalKeyManager
import com.oplus.cardigitalkey.dkf.storage2.TorderenDigitalKeyRepo
import com.oplus.cardigitalkey.dkf.storage2.TorderenDigitalKeyRepoFactory
import com.oplus.cardigitalkey.dkf.storage2.OperateType
import com.oplus.cardigitalkey.torderen.core.CallInfo
import kotlinx.coroutines.CoroutineScope
import org.torderen.android.digitalkey.ResultCallback

class WriteMailBoxTask(
    private val keyId: ByteArray,
    private val keyStatus: Int,
    private val data: ByteArray,
    callback: ResultCallback<Unit>
) : AbstractTORDERENCallbackTask<Unit>(callback) {
    
    /**
     * Created on first use with the application context and the DB operate type, so a task that
     * fails the key lookup never builds the repository.
     */
    private val digitalKeyRepo: TorderenDigitalKeyRepo by lazy {
        TorderenDigitalKeyRepoFactory.createRepo(AppUtil.getAppContext(), OperateType.DB)
    }
    
    override suspend fun doExecute(context: Context, scope: CoroutineScope, callInfo: CallInfo) {
        DigitalKeyManager.getInstance(context).findKeyById(keyId) ?: throw ApiException(
            20100, "digital key is null"
        )
        digitalKeyRepo.verifySignature(keyId, keyStatus, data)
    }
    
    companion object {
    }
}

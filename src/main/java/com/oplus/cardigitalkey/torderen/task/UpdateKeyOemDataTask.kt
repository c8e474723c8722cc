/*
 * Rewrites the OEM data of a stored digital key from a limit operation mode: it loads the key,
 * transforms its OEM bytes, sends them through SetOemDataOmaTask with an SCP03 executor, and then
 * saves the key record.
 */
package com.oplus.cardigitalkey.torderen.task

import android.content.Context
import com.jalrovik.utils.AppUtil
import com.oplus.cardigitalkey.dkf.key.DigitalKeyManager
import com.oplus.cardigitalkey.dkf.key.DigitalKeyUtil
import com.oplus.cardigitalkey.torderen.core.CallInfo
import com.oplus.cardigitalkey.utils.ByteUtils
import com.oplus.cardigitalkey.utils.Logger2
import app.carkey.provider.Scp03Executors
import kotlinx.coroutines.CoroutineScope
import oma.SetOemDataOmaTask
import org.torderen.android.digitalkey.ResultCallback
import kotlin.collections.listOf

/**
 * 更新钥匙oem字段
 */
class UpdateKeyOemDataTask(
    private val keyId: ByteArray,
    private val mode: Int,
    private val limitOperationMode: Int,
    callback: ResultCallback<Unit>
) : AbstractTORDERENCallbackTask<Unit>(callback) {

    override suspend fun doExecute(context: Context, store: CoroutineScope, session: CallInfo) {
        val digitalKey =
            DigitalKeyManager.getInstance(AppUtil.getAppContext()).findKeyById(keyId)
        if (digitalKey == null) {
            Logger2.logError("TorderenDigitalKeyRepoDbImpl", "keyId is wrong,not exist!")
            // A missing key is logged and ends the task with ApiException code 20100.
            throw ApiException(20100)
        }
        val transformOemData =
            DigitalKeyUtil.transformOemData(limitOperationMode, ByteUtils.hexToBytes(digitalKey.oemData))
        // The key object is changed only in memory here, and the stored record is not updated
        // until the final save.
        digitalKey.oemData = ByteUtils.toHex(transformOemData)
        SetOemDataOmaTask(
            AppUtil.getAppContext(),
            keyId,
            ByteUtils.hexToBytes(digitalKey.oemData),
            Scp03Executors.createTorderenExecutor()
        ).setOemData()
        // If setOemData throws, this save is never reached, so the stored record keeps its old OEM
        // data.
        DigitalKeyManager.getInstance(AppUtil.getAppContext()).saveDigitalKeyData(listOf(digitalKey))
    }
}

/*
 * Sets a key's passive entry status. A repository check, chosen by the requested status, must pass
 * first; otherwise the task throws ApiException(-1). If a BLE connector exists for the key, the
 * stored key's OEM data is parsed and a status byte is sent over that connector, and -1 is sent if
 * the lookup or parsing throws. Without a connector the task returns right after the check.
 */
package com.oplus.cardigitalkey.torderen.task

import android.content.Context
import com.jalrovik.utils.AppUtil
import com.oplus.cardigitalkey.dkf.key.DigitalKeyManager
import com.oplus.cardigitalkey.dkf.key.DigitalKeyUtil
import com.oplus.cardigitalkey.dkf.storage2.TorderenDigitalKeyRepo
import com.oplus.cardigitalkey.dkf.storage2.TorderenDigitalKeyRepoFactory
import com.oplus.cardigitalkey.dkf.storage2.OperateType
import com.oplus.cardigitalkey.torderen.ble.TORDERENBleConnectorManager
import com.oplus.cardigitalkey.torderen.ble.rke.sendStatusByte
import com.oplus.cardigitalkey.torderen.core.CallInfo
import com.oplus.cardigitalkey.utils.ByteUtils
import com.oplus.cardigitalkey.utils.Logger2
import kotlinx.coroutines.CoroutineScope
import org.torderen.android.digitalkey.ResultCallback

class SetKeyPassiveEntryStatusTask(
    private val keyId: ByteArray,
    private val passiveEntryStatus: Boolean,
    private val callback: ResultCallback<Unit>
) : AbstractTORDERENCallbackTask<Unit>(callback) {

    companion object {
        private const val TAG = "SetKeyPassiveEntryStatusTask"
    }

    /**
     * Created on first use from the app context, not from the context passed to doExecute.
     */
    private val digitalKeyRepo: TorderenDigitalKeyRepo by lazy {
        val context = AppUtil.getAppContext()
        TorderenDigitalKeyRepoFactory.createRepo(context, OperateType.APPLET)
    }

    override suspend fun doExecute(context: Context, scope: CoroutineScope, callInfo: CallInfo) {
        Logger2.debug(
            TAG,
            "keyId: ${ByteUtils.toHex(keyId)} passiveEntryStatus: $passiveEntryStatus "
        )

        // Turning passive entry off runs checkCardState, and turning it on runs verifyResponse.
        val ret = if (!passiveEntryStatus) {
            digitalKeyRepo.checkCardState(keyId)
        } else {
            digitalKeyRepo.verifyResponse(keyId)
        }

        if (!ret) {
            throw ApiException(-1)
        }

        // With no connector for this key, nothing is sent over BLE.
        val connector = TORDERENBleConnectorManager.findConnectorById(keyId) ?: return

        // Any exception here, including ApiException(20100) for a missing key, goes to onFailure
        // instead of leaving doExecute.
        kotlin.runCatching {
            val appContext = AppUtil.getAppContext()
            val keyDataBean = DigitalKeyManager
                .getInstance(appContext)
                .findKeyById(connector.keyId)
                ?: throw ApiException(20100)
            // The parsed result is never used, so parsing only decides between onSuccess and
            // onFailure.
            DigitalKeyUtil.parseOemData(ByteUtils.hexToBytes(keyDataBean.oemData))

        }.onSuccess {
            Logger2.debug(TAG, "handlePassiveEntryStatus onSuccess")
            // 1 when passive entry is turned off, 0 when it is turned on
            connector.sendStatusByte((if (!passiveEntryStatus) 1 else 0).toByte())
        }.onFailure {
            Logger2.error(TAG, "handlePassiveEntryStatus onFailure", it)
            // (-1).toByte() is 0xFF.
            connector.sendStatusByte((-1).toByte())
        }
    }

}

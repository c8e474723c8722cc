/*
 * Turns BLE use of one digital key on or off. Enabling registers the key for scanning; disabling
 * calls prepareScanKey and then drops any live connection for that key. The action is reported to
 * statistics on both branches before the scan result is checked, so a failed scan call is still
 * recorded. Only a false scan result makes the task throw.
 */
package com.oplus.cardigitalkey.torderen.task

import android.content.Context
import app.report.DigitalKeyStatistics
import com.oplus.cardigitalkey.dkf.key.DigitalKeyUtil
import com.oplus.cardigitalkey.torderen.ble.TORDERENBleConnectorManager
import com.oplus.cardigitalkey.torderen.ble.OAFBleScanManager
import com.oplus.cardigitalkey.torderen.core.CallInfo
import com.oplus.cardigitalkey.utils.ByteUtils
import com.oplus.cardigitalkey.utils.Logger2
import kotlinx.coroutines.CoroutineScope
import org.torderen.android.digitalkey.ResultCallback

class SetKeyBleDisabledTask(
    private val keyId: ByteArray,
    private val disabled: Boolean,
    private val callback: ResultCallback<Unit>
) : AbstractTORDERENCallbackTask<Unit>(callback) {

    override suspend fun doExecute(
        context: Context,
        scope: CoroutineScope,
        callInfo: CallInfo
    ) {

        Logger2.debug(TAG, "keyId: ${ByteUtils.toHex(keyId)} status: $disabled ")
        // Holds the result of whichever scan-manager call matches the flag; false from either one
        // fails the task after reporting.
        val scanRes = if (!disabled) {
            OAFBleScanManager.instance.registerScanKey(context, keyId)
        } else {
            OAFBleScanManager.instance.prepareScanKey(context, keyId)
        }
        // 仅在禁用时断开已有连接
        if (disabled) {
            // A null connector means nothing is connected, so no disconnect is needed.
            val connector = TORDERENBleConnectorManager.instance.findConnectorById(keyId)
            connector?.disconnect()
        }
        // 记录钥匙设置信息
        DigitalKeyStatistics.KeyActionStatistics.reportKeyAction(
            context,
            ByteUtils.toHex(DigitalKeyUtil.extractIdFromKeyId(keyId)),
            ByteUtils.toHex(keyId),
            disabled,
            0
        )
        // Checked last, so the disconnect and the statistics report remain in effect even when the
        // task throws -1.
        if (!scanRes) {
            throw ApiException(-1, "set key ble disable failed")
        }
    }

    companion object {
        private const val TAG = "SetKeyBleDisabledTask"
    }
}

/*
 * Sends a payload, wrapped in a TLV element, to the vehicle through the BLE connector registered
 * for keyId and suspends until that connector reports data or 15 seconds pass. doExecute registers
 * this task as listener, sends, waits in waitData, then unregisters. onDataReceived and waitData
 * share proprietaryData and continuation under a lock on this task, so a reply is caught whether
 * it arrives before or after suspension.
 */
package com.oplus.cardigitalkey.torderen.task

import android.content.Context
import com.oplus.cardigitalkey.dkf.adpu.tlv.TlvElement
import com.oplus.cardigitalkey.torderen.ble.BleDataListener
import com.oplus.cardigitalkey.torderen.ble.TORDERENBleConnectorManager
import com.oplus.cardigitalkey.torderen.ble.rke.sendVerificationReply
import com.oplus.cardigitalkey.torderen.core.CallInfo
import com.oplus.cardigitalkey.utils.Logger2
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import org.torderen.android.digitalkey.ResultCallback

/**
 * 申请设备私有数据任务
 *
 * 1. 设置bleConnector 监听数据返回。
 * 2. 发送GATT数据
 * 3. 等待数据或超时
 */
class RequestVehicleProprietaryDataTask(
    private val keyId: ByteArray,
    private val data: ByteArray,
    callback: ResultCallback<ByteArray>
) : AbstractTORDERENCallbackTask<ByteArray>(callback), BleDataListener {

    private var continuation: CancellableContinuation<Unit>? = null
    private var proprietaryData: ByteArray? = null

    override suspend fun doExecute(
        context: Context,
        scope: CoroutineScope,
        callInfo: CallInfo
    ): ByteArray {
        val bleConnector = TORDERENBleConnectorManager.instance.findConnectorById(keyId)
            ?: throw ApiException(20014)
        val tlvElement = TlvElement(
            byteArrayOf(PRIVATE_DATA_TAG),
            data
        )
        // Cleared so data from an earlier run of this task cannot be returned.
        proprietaryData = null
        // The listener is set before sending so an immediate reply is not lost.
        bleConnector.setDataListener(this, callInfo.packageName)
        val packet = tlvElement.encode()
        bleConnector.sendVerificationReply(packet)
        waitData()
        bleConnector.removeDataListener(callInfo.packageName)
        return proprietaryData ?: throw ApiException(20014)
    }

    override fun onDataReceived(data: ByteArray) {
        Logger2.debug(TAG, "notifyReceivedProprietaryData")
        synchronized(this) {
            proprietaryData = data
            // If no wait has started yet, continuation is null and the stored data is picked up by
            // waitData instead.
            continuation?.resume(Unit)
            continuation = null
        }
    }

    /**
     * withTimeoutOrNull yields null on timeout, which sends control into the run block.
     */
    private suspend fun waitData() = withTimeoutOrNull(15000L) {
        suspendCancellableCoroutine<Unit> { cont ->
            synchronized(this@RequestVehicleProprietaryDataTask) {
                continuation?.cancel()
                // Data that arrived before suspension resumes at once, with no wait.
                if (proprietaryData != null) cont.resume(Unit) else continuation = cont
            }
        }
    } ?: run {
        continuation?.cancel()
        continuation = null
        throw ApiException(20002)
    }


    companion object {
        private const val TAG = "RequestVehicleProprietaryDataTask"
        private const val PRIVATE_DATA_TAG: Byte = 0x80.toByte()
    }
}

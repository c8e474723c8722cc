/*
 * Looks up the stored key by id, checks that Bluetooth is on and that the key's OEM status allows
 * use, requests permissions and runs the runTask hook. Then, within a 20-second limit, it scans
 * and connects, takes the shared RKE permit and hands the connection to the subclass's
 * executeWithConnection. The permit is released in finally, so the connection work of tasks
 * holding the permit runs one at a time.
 */
package com.oplus.cardigitalkey.torderen.task

import android.content.Context
import com.oplus.cardigitalkey.dkf.adpu.tlv.toHexString
import com.oplus.cardigitalkey.dkf.key.DigitalKeyManager
import com.oplus.cardigitalkey.dkf.key.DigitalKeyUtil
import com.oplus.cardigitalkey.dkf.storage2.TorderenDkDatabean
import com.oplus.cardigitalkey.torderen.ble.BleConnectionController
import com.oplus.cardigitalkey.torderen.ble.BleKeyUtils
import com.oplus.cardigitalkey.torderen.ble.TORDERENBleConnectorManager
import com.oplus.cardigitalkey.torderen.core.CallInfo
import com.oplus.cardigitalkey.torderen.core.requestAllPermissions
import com.oplus.cardigitalkey.utils.ByteUtils
import com.oplus.cardigitalkey.utils.Logger2
import org.torderen.android.digitalkey.ResultCallback
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout

/**
 * 基于 BLE 连接的 TORDEREN 任务基类。
 *
 * 统一处理前置校验、扫描连接和 RKE 串行锁，
 * 子类只需要聚焦拿到连接后的具体业务实现。
 */
abstract class AbstractTORDERENBleTask<R>(
    private val keyId: ByteArray,
    callback: ResultCallback<R>
) :
    AbstractTORDERENCallbackTask<R>(callback) {

    /**
     * Pre-connection hook, empty by default. It runs after all checks and the permission request
     * but before the timeout starts, so its duration does not count against the 20-second limit.
     */
    protected open suspend fun runTask(
        context: Context,
        callerInfo: CallInfo,
        databean: TorderenDkDatabean
    ) {

    }

    protected final override suspend fun doExecute(
        context: Context, scope: CoroutineScope,
        callerInfo: CallInfo
    ): R {
        // A missing key id ends the task with code 20100 before any Bluetooth work starts.
        val databean = DigitalKeyManager.getInstance(context).findKeyById(keyId)
        if (databean == null) {
            throw ApiException(
                20100,
                "digital Key ${ByteUtils.toHex(keyId)} is null"
            )
        }
        if (!BleKeyUtils.isBluetoothEnabled(context)) {
            throw ApiException(
                20013,
                "bluetooth enabled is false"
            )
        }
        // oemData is stored as hex and decoded before its status is read. A status of 1 rejects
        // the task with 20102.
        if (DigitalKeyUtil.getOemStatus(ByteUtils.hexToBytes(databean.oemData)) == 1) {
            throw ApiException(
                20102,
                "wallet bluetooth function not enabled!!"
            )
        }
        databean.checkStatus()
        requestAllPermissions(context, databean)
        runTask(context, callerInfo, databean)
        // One 20-second limit covers scanning, waiting for the shared permit and the subclass's
        // work together. For example, a 15 s scan leaves 5 s for the rest before the whole block
        // is cancelled.
        return withTimeout(20000L) {
            Logger2.debug(
                TAG,
                "${callerInfo.method} ${keyId.toHexString()} ${callerInfo.callId} => scanAndConnect"
            )
            val connection = scanAndConnect(context)
            val rkeSemaphore = connection.getRkeSemaphore()
            Logger2.debug(
                TAG,
                "rkeSemaphore ${callerInfo.method} ${keyId.toHexString()} ${callerInfo.callId} => rkeSemaphore = ${rkeSemaphore.hashCode()}"
            )
            // Acquired outside try: if the wait is cancelled, no permit was taken, so nothing must
            // be released.
            rkeSemaphore.acquire()
            Logger2.debug(
                TAG,
                "rkeSemaphore ${callerInfo.method} ${keyId.toHexString()} ${callerInfo.callId} => rkeSemaphore = ${rkeSemaphore.hashCode()} acquire"
            )
            try {
                executeWithConnection(connection, context, callerInfo, this)
            } finally {
                Logger2.debug(
                    TAG,
                    "rkeSemaphore ${callerInfo.method} ${keyId.toHexString()} ${callerInfo.callId} => rkeSemaphore = release"
                )
                // Released in finally so an exception or timeout inside executeWithConnection does
                // not leave the permit held and block every later task.
                rkeSemaphore.release()
            }
        }
    }

    /**
     * 扫描并建立与目标钥匙对应的 BLE 连接。
     */
    private suspend fun scanAndConnect(context: Context): BleConnectionController {
        // Only a timeout raised while scanning is converted, to ApiException 30001 with the
        // original cause kept. Other exceptions propagate unchanged.
        try {
            return TORDERENBleConnectorManager.scanAndConnect(context, keyId)
        } catch (e: TimeoutCancellationException) {
            throw ApiException(
                30001,
                e.message,
                e
            )
        }
    }

    /**
     * 在连接建立完成后继续执行的真正业务逻辑。
     */
    protected abstract suspend fun executeWithConnection(
        connection: BleConnectionController,
        context: Context,
        callerInfo: CallInfo,
        scope: CoroutineScope
    ): R

    companion object {
        private const val TAG = "AbstractTORDERENBleTask"
    }
}

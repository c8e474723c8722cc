/*
 * Turns BLE connector lifecycle events into vehicle notifications and sends them to the registered
 * sessions. initialize registers this object as an observer on the connector manager's lifecycle.
 * On CREATED, each connector gets an observe(2) subscription: messages of type 2 are parsed as
 * TLV, and the vehicle-status tag is split into function/status pairs for the sessions. CONNECTED
 * and DISCONNECTED become connection-state notifications, and the public notify methods let other
 * code push auth, custom, execution and confirmation events, some filtered by package name.
 * dispose removes the observer and cancels every subscription job.
 */
package com.oplus.cardigitalkey.torderen.ble.rke

import android.content.Context
import app.lifecycle.LifecycleObserver
import com.oplus.cardigitalkey.dkf.adpu.tlv.TLV
import com.oplus.cardigitalkey.dkf.adpu.tlv.TLVObject
import com.oplus.cardigitalkey.dkf.adpu.tlv.toHexString
import com.oplus.cardigitalkey.torderen.TORDERENApiDigitalKeyFramework
import com.oplus.cardigitalkey.torderen.ble.BleConnectionController
import com.oplus.cardigitalkey.torderen.ble.BluetoothDataTransferMessage
import com.oplus.cardigitalkey.torderen.ble.TORDERENBleConnectorManager
import com.oplus.cardigitalkey.torderen.ble.lifecycle.LifecycleEvent
import com.oplus.cardigitalkey.torderen.ble.observe
import com.oplus.cardigitalkey.torderen.core.SessionRegistry
import com.oplus.cardigitalkey.torderen.core.getTaskWorkScope
import com.oplus.cardigitalkey.utils.Logger2
import kotlin.text.toHexString as toStdHexString
import kotlinx.coroutines.DisposableHandle
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

object VehicleStatusObservableManager : TORDERENApiDigitalKeyFramework.ApiInitializer, LifecycleObserver {

    private const val TAG = "VehicleStatusObservable"

    /**
     * Handle returned by addObserver, kept so dispose can remove the observer; it is null before
     * initialize and after dispose.
     */
    private var lifecycleHandle: DisposableHandle? = null

    override fun initialize(context: Context) {
        lifecycleHandle = TORDERENBleConnectorManager.lifecycle.addObserver(this)
        Logger2.loge(TAG, "initialize")
    }

    override fun dispose() {
        lifecycleHandle?.dispose()
        lifecycleHandle = null
        // Cancels each subscription before clearing the map, so no observe job keeps running once
        // the map no longer tracks it.
        for (value in jobsByDevice.values) {
            value.cancel()
        }
        jobsByDevice.clear()
    }

    /**
     * Keyed by the hex of keyId, as written in onLifecycleChanged. Entries are replaced on
     * CREATED or cleared in release, not on DISCONNECTED.
     */
    private val jobsByDevice = HashMap<String, Job>()

    /**
     * Delegates to an extension so the handler can use the connector's members, such as keyId,
     * directly on its receiver.
     */
    override fun onLifecycleChanged(connector: BleConnectionController, event: LifecycleEvent) =
        connector.onConnectorEvent(event)

    private fun BleConnectionController.onConnectorEvent(event: LifecycleEvent) {
        Logger2.loge(TAG, "onEvent ${keyId.toHex()} => $event")
        when (event) {
            LifecycleEvent.CREATED -> {
                // Exceptions thrown while logging or parsing a message are caught by runCatching
                // and dropped, so one bad message does not throw out of the callback.
                val job = observe(2) {
                    runCatching {
                        // The qualified receiver makes sure keyId comes from the connector and not
                        // from another receiver inside the lambda.
                        val key = this@onConnectorEvent.keyId.toHex()
                        // Status is logged in hex: for example, 255 becomes "ff".
                        val status = it.status.toString(16)
                        Logger2.loge(TAG, "onEvent: $key ${it.type} $status ${it.data.toHex()}")
                        when (it.type) {
                            2 -> handleResponse(this@onConnectorEvent, it)
                            else -> Logger2.loge(TAG, "onEvent else $it")
                        }
                    }
                }
                // put returns the job already stored for the same keyId, and that job is
                // cancelled, so a connector recreated for one key leaves only the newest
                // subscription running.
                jobsByDevice.put(keyId.toHex(), job)?.cancel()
            }

            LifecycleEvent.CONNECTED -> {
                // No packageName is passed, so every session is told.
                notifyConnectionStateChange(keyId, true)
            }

            LifecycleEvent.DISCONNECTED -> {
                notifyConnectionStateChange(keyId, false)
            }

            else -> {}
        }
    }

    /**
     * Uses the standard-library hex encoder, for example bytes 0x0A,0xFF give "0aff". The notify
     * methods use the TLV package's toHexString instead, which is why this one is imported under
     * an alias.
     */
    @OptIn(ExperimentalStdlibApi::class)
    private fun ByteArray.toHex() = toStdHexString()

    private fun notifyStatuses(
        connection: BleConnectionController,
        vehicleStatusChanged: TLVObject
    ) {
        // Path is object tag 0x30, then array tag 0xA0, then each element read as an object with
        // function id at 0x8C and status id at 0x89. Each element gives one notifyFunctionStatus
        // call. If an element is not a TLVObject, the cast throws and the remaining entries are
        // skipped.
        vehicleStatusChanged.getAsTLVObject(0x30).getAsTLVArray(0xA0)
            .forEach {
                it as TLVObject
                val functionId = it.getAsInt(0x8C)
                val statusId = it.getAsInt(0x89)
                notifyFunctionStatus(connection.keyId, functionId, statusId)
            }
    }

    private fun handleResponse(
        connection: BleConnectionController,
        message: BluetoothDataTransferMessage
    ) {
        // Every top-level tag is logged, but only the one that equals 32631 as an int is
        // forwarded.
        for ((tag, tlvBean) in TLV.parse(message.data)) {
            Logger2.loge(TAG, "tag: ${tag.asByteArray().toHex()}")
            if (tag.asInt() == 32631) { // 车状态上报
                notifyStatuses(connection, tlvBean as TLVObject)
            }
        }
    }

    /**
     * 控车状态通知
     */
    private fun notifyFunctionStatus(keyId: ByteArray, functionId: Int, statusId: Int) {
        Logger2.loge(
            TAG, "notifyFunctionStatus: ${keyId.toHexString()}" +
                    " => functionId = 0x${functionId.toString(16)}, statusId = $statusId"
        )
        // Goes through every registered session with no package filter.
        for (session in SessionRegistry) {
            session.vehicleStatusObservable.notifyFunctionStatus(keyId, functionId, statusId)
        }
    }

    fun notifyCustomEvent(keyId: ByteArray, event: ByteArray) {
        Logger2.loge(
            TAG, "notifyCustomEvent: ${keyId.toHexString()}" +
                    " => event = ${event.toHexString()}"
        )
        for (session in SessionRegistry) {
            session.vehicleStatusObservable.notifyCustomEvent(keyId, event)
        }
    }

    fun notifyBleAuthStatusChange(
        keyId: ByteArray,
        status: Int,
        packageName: String? = null
    ) {
        Logger2.loge(
            TAG, "notifyBleAuthStatusChange: ${keyId.toHexString()}" +
                    " => status = ${status} packageName = $packageName"
        )
        for (session in SessionRegistry) {
            // A null packageName broadcasts to all sessions. A non-null one limits delivery to
            // sessions with an equal name, for example "com.a" skips a session whose name is
            // "com.b".
            if (packageName != null && packageName != session.packageName) {
                continue
            }
            session.vehicleStatusObservable.notifyBleAuthStatusChange(keyId, status)
        }
    }

    fun notifyConnectionStateChange(
        keyId: ByteArray,
        status: Boolean,
        packageName: String? = null
    ) {
        Logger2.loge(
            TAG, "notifyConnectionStateChange: ${keyId.toHexString()}" +
                    " => status = ${status} packageName = $packageName"
        )
        for (session in SessionRegistry) {
            if (packageName != null && packageName != session.packageName) {
                continue
            }
            session.vehicleStatusObservable.notifyConnectionStateChange(keyId, status)
        }
    }

    /**
     * Returns the Job launched on the task work scope, so the caller returns at once while logging
     * and delivery happen asynchronously.
     */
    fun notifyExecutionStatus(
        keyId: ByteArray,
        functionId: Int,
        actionId: Int,
        statusId: Int
    ) = getTaskWorkScope().launch {
        Logger2.loge(
            TAG, "notifyExecutionStatus: ${keyId.toHexString()}" +
                    " => functionId = 0x${functionId.toString(16)}, actionId = $actionId, statusId = $statusId"
        )
        for (session in SessionRegistry) {
            session.vehicleStatusObservable.notifyExecutionStatus(
                keyId,
                functionId,
                actionId,
                statusId
            )
        }
    }

    /**
     * Runs asynchronously in the same way. proprietaryData may be null, and is then logged as
     * "null" and passed to sessions as null.
     */
    fun notifyConsecutiveRkeConfirmation(
        keyId: ByteArray,
        functionId: Int,
        actionId: Int,
        statusId: Int,
        proprietaryData: ByteArray?
    ) = getTaskWorkScope().launch {
        Logger2.loge(
            TAG, "notifyConsecutiveRkeConfirmation: ${keyId.toHexString()}" +
                    " => functionId = 0x${functionId.toString(16)}, actionId = $actionId, statusId = $statusId, proprietaryData = ${proprietaryData?.toHexString()}"
        )
        for (session in SessionRegistry) {
            session.vehicleStatusObservable.notifyConsecutiveRkeConfirmation(
                keyId,
                functionId,
                actionId,
                statusId,
                proprietaryData
            )
        }
    }
}

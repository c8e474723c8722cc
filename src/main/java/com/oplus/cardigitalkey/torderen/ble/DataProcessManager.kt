/*
 * Routes incoming BLE data-transfer messages from each connection controller to a handler chosen
 * by message type, and sends replies back through the controller's sendMessage. initialize
 * registers the object as an observer of the connector manager's lifecycle. On a controller's
 * CREATED event, it subscribes to that controller's message types and stores the subscription job
 * under the hex of its keyId. APDU messages share one command executor session, held in a
 * MutableStateFlow and bound to a single keyId, which is opened on demand, replaced when it is no
 * longer open and cleared on DISCONNECTED. Handlers run in work-scope coroutines and reply with
 * status 0x2000 on the normal path or 0x5FFF on the error paths.
 */
package com.oplus.cardigitalkey.torderen.ble

import android.content.Context
import android.content.pm.PackageManager
import com.jalrovik.utils.AppUtil
import com.jalrovik.utils.WalletCorRespondent
import com.oplus.cardigitalkey.dkf.adpu.tlv.TlvElement
import com.oplus.cardigitalkey.dkf.adpu.tlv.TlvElementList
import com.oplus.cardigitalkey.dkf.adpu.tlv.toByteArray2
import com.oplus.cardigitalkey.dkf.adpu.tlv.toInt
import com.oplus.cardigitalkey.dkf.key.DigitalKeyManager
import com.oplus.cardigitalkey.dkf.key.DigitalKeyUtil
import com.oplus.cardigitalkey.dkf.storage2.TorderenDigitalKeyRepo
import com.oplus.cardigitalkey.torderen.TORDERENApiDigitalKeyFramework
import com.oplus.cardigitalkey.torderen.ble.cs.RangingManager
import com.oplus.cardigitalkey.torderen.ble.lifecycle.LifecycleEvent
import com.oplus.cardigitalkey.torderen.ble.rke.VehicleStatusObservableManager
import com.oplus.cardigitalkey.torderen.core.getWorkScope
import com.oplus.cardigitalkey.torderen.se.CommandExecutor2
import com.oplus.cardigitalkey.torderen.se.SEServiceManager
import com.oplus.cardigitalkey.torderen.se.withAutoClose
import com.oplus.cardigitalkey.torderen.task.ApiException
import com.oplus.cardigitalkey.utils.ByteUtils
import com.oplus.cardigitalkey.utils.Logger2
import com.oplus.cardigitalkey.utils.SystemPropertyUtil
import com.oplus.cardigitalkey.utils.TlvTags
import kotlin.experimental.or
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.DisposableHandle
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.getAndUpdate
import kotlinx.coroutines.launch
import app.lifecycle.LifecycleObserver
import app.lifecycle.observe
import app.report.DigitalKeyStatistics
import unnamed.BleCommandExecutor

/**
 * One shared instance whose state (jobsByDevice, executorState, lifecycleJob) spans every
 * connection the connector manager reports.
 */
object DataProcessManager : TORDERENApiDigitalKeyFramework.ApiInitializer, LifecycleObserver {

    private const val TAG = "DataProcessManager"

    /**
     * Keyed by the hex of keyId, since ByteArray keys compare by identity and would never
     * match.
     */
    private val jobsByDevice = hashMapOf<String, Job>()

    /**
     * Built by DigitalKeyDbRepoInitializer on first use, which is the first mailbox read or write.
     */
    private val digitalKeyDbRepo by lazy(DigitalKeyDbRepoInitializer)

    /**
     * Builds a capability bit mask: 0x01 when the device has the BLE feature, 0x02 when CS key
     * params are enabled, 0x04 when the UWB property is set. For example, BLE plus UWB without CS
     * gives 0x05.
     */
    private fun queryDeviceCapability(): Byte {
        var capByte = 0.toByte()

        if (AppUtil.getAppContext().run {
                packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)
            }
        ) {
            capByte = capByte or 0x01
            Logger2.debug(TAG, "handleDeviceCapability: support BLE RSSI")
        }

        if (RangingManager.instance.isCsKeyParamsEnabled()) {
            capByte = capByte or 0x02
            Logger2.debug(TAG, "handleDeviceCapability: support BLE CS")
        }
        // Only the exact string "true" sets the UWB bit. Any other value leaves it clear.
        if (SystemPropertyUtil.getSystemProperty(AppUtil.getAppContext(), "persist.sys.uwb.support") == "true") {
            capByte = capByte or 0x04
            Logger2.debug(TAG, "handleDeviceCapability: support UWB")
        }
        return capByte
    }

    // command executor shared by all connections, bound to one key at a time
    private val executorState = MutableStateFlow<ExecutorSession?>(null)

    /**
     * Disposes the session it removes so the executor and its observer are released even though
     * the state is emptied.
     */
    private fun clearCommandExecutor() {
        // getAndUpdate swaps in null atomically and returns the old session, so only one caller
        // gets it and disposes it.
        executorState.getAndUpdate { null }?.dispose()
    }

    /**
     * Pairs the shared executor with the keyId it was opened for and the handle of the lifecycle
     * observer that clears it on disconnect.
     */
    private class ExecutorSession(
        val keyId: ByteArray,
        val commandExecutor: CommandExecutor2,
        private val jobHandle: DisposableHandle,
    ) : DisposableHandle {
        /**
         * Closes the executor and removes the disconnect observer, so a replaced or cleared
         * session leaves nothing listening.
         */
        override fun dispose() {
            commandExecutor.close()
            jobHandle.dispose()
        }
    }

    /**
     * Runs an APDU block on the shared executor, but only when the live session belongs to this
     * controller's keyId. For example, if the session was opened for key A, a request from key B's
     * controller throws ApiException(-1) "channel is busy" and A's session stays in place.
     */
    private suspend fun <R> executeCommands(
        f: BleConnectionController,
        block: suspend CoroutineScope.() -> R,
    ): R {
        val executorInfo = getCommandExecutorInfo(f)
            ?: throw ApiException(-1, "commandExecutor is null")
        if (!executorInfo.keyId.contentEquals(f.keyId)) {
            throw ApiException(
                -1, "The channel is busy for ${ByteUtils.toHex(f.keyId)}"
            )
        }
        return executorInfo.commandExecutor.execute(block)
    }

    /**
     * Compare-and-set loop. It reads the current session and reuses it if it is open. If the
     * session is missing or closed, it opens a new executor plus a disconnect observer and tries
     * to install them. An open session for another key is returned unchanged, and executeCommands
     * then rejects it.
     */
    private suspend fun getCommandExecutorInfo(f: BleConnectionController): ExecutorSession? {
        while (true) {
            val executorInfo = executorState.value
            val newInfo = if (executorInfo == null || !executorInfo.commandExecutor.isOpen()) {
                val newCommandExecutor = openCommandExecutor(f)
                // Observing DISCONNECTED on this controller empties the shared state. Because
                // replacing this session disposes this handle, only the controller of the live
                // session can clear it.
                val jobHandle = f.lifecycle.observe { event ->
                    if (event == LifecycleEvent.DISCONNECTED) {
                        clearCommandExecutor()
                    }
                }
                ExecutorSession(f.keyId, newCommandExecutor, jobHandle)
            } else {
                executorInfo
            }
            // ExecutorSession does not override equals, so compareAndSet succeeds only if the very
            // same instance (or null) is still stored.
            if (executorState.compareAndSet(executorInfo, newInfo)) {
                // On success, the replaced session is disposed here so its executor and observer
                // do not leak.
                if (newInfo !== executorInfo) executorInfo?.dispose()
                return newInfo
            }
            // Another caller installed a session first, so this freshly opened one is released and
            // the loop retries against the new value.
            if (newInfo !== executorInfo) newInfo.dispose()
        }
    }

    /**
     * Opens an SE executor for the key's AID and wraps it in BleCommandExecutor with
     * withAutoClose(5000L). A session whose executor no longer reports open is replaced on the
     * next call to getCommandExecutorInfo.
     */
    private suspend fun openCommandExecutor(f: BleConnectionController): CommandExecutor2 {
        val seExecutor = SEServiceManager.createSECommandExecutor(f.keyId, SEServiceManager.getAid())
        return BleCommandExecutor(f.keyId, seExecutor).withAutoClose(5000L)
    }

    /**
     * Replies with type 8. A missing tag 80 gives an error (0x5FFF), a tag 80 value of exactly 81
     * gives the capability mask, and anything else gives an empty 0x2000 reply.
     */
    private fun handleDeviceCapability(f: BleConnectionController, value: ByteArray) {
        Logger2.debug(TAG, "handleDeviceCapability: ${ByteUtils.toHex(value)}")
        getWorkScope().launch {
            val request = TlvElementList(value).findByTag(byteArrayOf(0x80.toByte()))
            when {
                request == null -> handleInvalidCapabilityRequest(f)
                // A tag 80 with a null value makes the comparison null == true, which is false, so
                // it falls to the empty "other capabilities" reply.
                request.value?.contentEquals(byteArrayOf(0x81.toByte())) == true -> doHandleDeviceCapabilityBlock(f)
                else -> doHandleOtherCapabilitiesBlock(f)
            }
        }
    }

    /**
     * Parses the TLV list before launching the coroutine. Tag 80 (read) is checked before tag 81
     * (write), so a message carrying both is handled as a read.
     */
    private fun handleMailBox(f: BleConnectionController, value: ByteArray) {
        Logger2.debug(TAG, "handleMailBox: value:${ByteUtils.toHex(value)}")
        val elementList = TlvElementList(value)
        getWorkScope().launch {
            when {
                elementList.findByTag(byteArrayOf(0x80.toByte())) != null -> handleReadRequest(elementList, f)
                elementList.findByTag(byteArrayOf(0x81.toByte())) != null -> handleWriteRequest(elementList, f)
                else -> sendErrorResponse(f)
            }
        }
    }

    /**
     * Always replies with the incoming type and status 0x2000. A failed lookup shows only in the
     * payload, which is either empty or 8e00.
     */
    private fun handleCustomData(f: BleConnectionController, c: BluetoothDataTransferMessage) {
        getWorkScope().launch {
            val response = handleCustom(f.keyId, c.data)
            sendMessage(f, c.type, 0x2000, response)
        }
        Logger2.debug(TAG, "handleCustomData: ${ByteUtils.toHex(c.data)}")
    }

    /**
     * Runs the APDU through executeCommands and echoes the incoming type. If executeCommands
     * throws, the coroutine ends before sendMessage, so no reply is sent.
     */
    private fun handApduData(f: BleConnectionController, c: BluetoothDataTransferMessage) {
        getWorkScope().launch {
            val response = executeCommands(f) {
                apduDataBlock(c)
            }
            sendMessage(f, c.type, 0x2000, response)
        }
        Logger2.debug(TAG, "handApduData: ${ByteUtils.toHex(c.data)}")
    }

    /**
     * Acknowledges passive entry status with an empty type 5 reply. The message content is not
     * read.
     */
    private fun handlePassiveEntryStatus(f: BleConnectionController, c: BluetoothDataTransferMessage) {
        getWorkScope().launch {
            sendMessage(f, 5, 0x2000, BluetoothDataTransferMessage.getEmptyData())
        }
    }

    /**
     * Sends the one-byte mask from queryDeviceCapability as a TLV with tag 81, message type 8.
     */
    private suspend fun doHandleDeviceCapabilityBlock(f: BleConnectionController) {
        val deviceCapabilityValue = byteArrayOf(queryDeviceCapability())
        val deviceCapabilityData = TlvElement(0x81.toByte().toByteArray2(), deviceCapabilityValue)

        val encodeData = deviceCapabilityData.encode()
        Logger2.debug(TAG, "handleDeviceCapability: response = ${ByteUtils.toHex(encodeData)}")
        sendMessage(f, 8, 0x2000, encodeData)
    }

    /**
     * Sent when the capability request has no tag 80: an empty type 8 reply with status 0x5FFF.
     */
    private suspend fun handleInvalidCapabilityRequest(f: BleConnectionController) {
        Logger2.error(TAG, "handleDeviceCapability: invalid request, no tag 80h found")
        sendMessage(f, 8, 0x5FFF, BluetoothDataTransferMessage.getEmptyData())
    }

    private suspend fun doHandleOtherCapabilitiesBlock(f: BleConnectionController) {
        Logger2.debug(
            TAG,
            "handleDeviceCapability: query other capabilities, return empty response"
        )
        val emptyData = BluetoothDataTransferMessage.getEmptyData()
        sendMessage(f, 8, 0x2000, emptyData)
    }

    /**
     * Handles a mailbox read. The tag 80 value must be exactly 3 bytes. The repository slice at
     * that offset and length is returned under tag 82 in a type 10 reply. A wrong size, a null
     * slice or any thrown error produces the type 10 error reply instead.
     */
    private suspend fun handleReadRequest(elementList: TlvElementList, f: BleConnectionController) {
        val value = elementList.findByTag(byteArrayOf(0x80.toByte()))?.value
        if (value == null) {
            sendErrorResponse(f)
            return
        }

        if (value.size != 3) {
            Logger2.error(TAG, "ReadMailBoxData error: invalid data size ${value.size}")
            sendErrorResponse(f)
            return
        }

        // two bytes offset followed by one byte length
        val offset = ((value[0].toInt() and 0xFF) shl 8) or (value[1].toInt() and 0xFF)
        // Masking with 0xFF keeps the bytes unsigned. For example, 01 F4 FF gives offset 500 and
        // length 255 rather than negative numbers.
        val length = value[2].toInt() and 0xFF

        try {
            // A null slice ends the request with an error reply.
            val resultData = digitalKeyDbRepo
                .readFileSlice(f.keyId, offset, length)
                ?: return sendErrorResponse(f)

            val builder = TlvElement(byteArrayOf(0x82.toByte()), resultData)

            sendMessage(f, 10, 0x2000, builder.encode())

        } catch (e: Throwable) {
            Logger2.error(TAG, "Read mailbox failed", e)
            sendErrorResponse(f)
        }
    }

    /**
     * Handles a mailbox write. The tag 81 value needs at least the 2 offset bytes. verifySignature
     * decides between an empty type 10 success reply and the error reply, and any exception also
     * yields the error reply.
     */
    private suspend fun handleWriteRequest(elementList: TlvElementList, f: BleConnectionController) {
        val value = elementList.findByTag(byteArrayOf(0x81.toByte()))?.value
        if (value == null) {
            sendErrorResponse(f)
            return
        }

        if (value.size < 2) {
            Logger2.error(TAG, "WriteMailBoxData error: data too small")
            sendErrorResponse(f)
            return
        }

        // two bytes offset followed by the data to write
        val offset = ((value[0].toInt() and 0xFF) shl 8) or (value[1].toInt() and 0xFF)
        // For example, 00 04 AA BB gives offset 4 and data AA BB, while 00 04 alone gives offset 4
        // with empty data.
        val dataToWrite = if (value.size > 2) value.copyOfRange(2, value.size) else ByteArray(0)

        try {
            val verificationResult = digitalKeyDbRepo
                .verifySignature(f.keyId, offset, dataToWrite)
            if (verificationResult) {
                val response = BluetoothDataTransferMessage.getEmptyData()
                sendMessage(f, 10, 0x2000, response)
            } else {
                sendErrorResponse(f)
            }
        } catch (e: Throwable) {
            Logger2.error(TAG, "Write mailbox failed", e)
            sendErrorResponse(f)
        }
    }

    /**
     * Reads a window of the key's hex-decoded vehicleProprietaryData. It uses the same 2-byte
     * offset and 1-byte length as the mailbox and wraps the result under tag 8E. A null or
     * too-short TLV value returns an empty array, while an unknown key or an offset past the end
     * returns 8e00.
     */
    private fun handleCustom(keyId: ByteArray, data: ByteArray): ByteArray {
        Logger2.debug(TAG, "handleCustom: date:${ByteUtils.toHex(data)}")
        val elementLValue = TlvElement(data, 0).value ?: return byteArrayOf()
        if (elementLValue.size < 3) {
            Logger2.error(TAG, "handleCustom: invalid data size ${elementLValue.size}")
            return byteArrayOf()
        }
        val offset = ((elementLValue[0].toInt() and 0xFF) shl 8) or (elementLValue[1].toInt() and 0xFF)
        // 0x00FF is the same mask as 0xFF, so length ranges from 0 to 255.
        val length = elementLValue[2].toInt() and 0x00FF
        Logger2.debug(TAG, "handleCustom: offset: $offset, length: $length")
        val key = DigitalKeyManager.getInstance(AppUtil.getAppContext()).findKeyById(keyId)

        if (key != null) {
            val hexStringToByteArray = ByteUtils.hexToBytes(key.vehicleProprietaryData)
            // An offset equal to the size is accepted and yields an empty 8E element. With 10
            // bytes of data, offset 8 and length 5, end is clamped to 10, giving 2 bytes.
            if (offset <= hexStringToByteArray.size) {
                val end = minOf(offset + length, hexStringToByteArray.size)
                return TlvElement(
                    0x8E.toByte().toByteArray2(),
                    hexStringToByteArray.copyOfRange(offset, end)
                ).encode()
            }
            Logger2.error(TAG, "handleCustom: offset $offset out of range ${hexStringToByteArray.size}")
        }

        // 没有找到对应的key数据 fail
        return ByteUtils.hexToBytes("8e00")
    }

    /**
     * Every reply in this object goes through this wrapper as the controller's sendMessage(type,
     * status, data).
     */
    private suspend fun sendMessage(f: BleConnectionController, type: Int, status: Int, data: ByteArray) =
        f.sendMessage(type, status, data)

    /**
     * Always sends type 10, so only mailbox paths use it.
     */
    private suspend fun sendErrorResponse(f: BleConnectionController) {
        sendMessage(f, 10, 0x5FFF, BluetoothDataTransferMessage.getEmptyData())
    }

    /**
     * Requires a connected device. While CS key params are disabled, it reports START_RANGING and
     * starts ranging for the controller, ignoring the payload. Otherwise tag 50 selects the target
     * and tag 51 (required) the action: type 1 with action 1 starts CS ranging with the parsed
     * list, and type 1 with action 2 reports STOP_RANGING and stops the measurement session.
     */
    private fun handleRangingControl(f: BleConnectionController, value: ByteArray) {
        Logger2.debug(TAG, "handleRangingControl")
        f.connectedDevice ?: return

        // 如果CS未启动，需要再设置CS Key Param, 然后手机开启ranging.
        // 上报统计信息
        if (!RangingManager.instance.isCsKeyParamsEnabled()) {
            DigitalKeyStatistics.RangingStatistics.reportRangingEvent(
                AppUtil.getAppContext(),
                ByteUtils.toHex(DigitalKeyUtil.getVehicleId(f.keyId)),
                ByteUtils.toHex(f.keyId),
                "START_RANGING",
                "5"
            )
            getWorkScope().launch {
                RangingManager.instance.startRanging(f)
            }
            return
        }

        val elementList = TlvElementList(value)
        val type = elementList.findByTag(byteArrayOf(0x50))
        val action = elementList.findByTag(byteArrayOf(0x51)) ?: return
        Logger2.debug(TAG, "handleRangingControl: type = $type; action = $action")
        // contentEquals on a null receiver is false here, so a missing tag 50 matches neither
        // branch and nothing happens. Type 0 is matched but has no action.
        if (type?.valueBytes contentEquals byteArrayOf(0)) {
            // 控制BLE Ranging
        } else if (type?.valueBytes contentEquals byteArrayOf(1)) {
            // 控制CS
            if (action.valueBytes contentEquals byteArrayOf(1)) {
                // start
                getWorkScope().launch {
                    RangingManager.instance.startRanging(f, elementList)
                }
            } else if (action.valueBytes contentEquals byteArrayOf(2)) {
                // stop

                // 上报统计信息
                DigitalKeyStatistics.RangingStatistics.reportRangingEvent(
                    AppUtil.getAppContext(),
                    ByteUtils.toHex(DigitalKeyUtil.getVehicleId(f.keyId)),
                    ByteUtils.toHex(f.keyId),
                    "STOP_RANGING",
                    "0"
                )
                // Stops only the CS measurement session; the BLE link stays up.
                f.stopMeasurementSession()

            }
        }
    }

    /**
     * Takes the first element tagged TlvTags.eventType as an int. Event 0 reports an unlock and
     * event 2 a lock to the wallet, and both clear the device's ranging start time. Event 255
     * forwards the eventData value as a custom event. A missing tag yields null and is ignored.
     */
    private fun handleEventNotification(f: BleConnectionController, c: BluetoothDataTransferMessage) {
        val data = c.data
        val elementList = TlvElementList(data)
        val eventType = elementList.getElementList()
            .firstOrNull { it.tag contentEquals TlvTags.eventType }
            ?.value?.toInt()

        Logger2.debug(TAG, "eventType.mValue?.toInt(): $eventType")
        when (eventType) {
            0 -> {
                WalletCorRespondent.getInstance(AppUtil.getAppContext())?.notifyBluetoothKeyUnlockEvent(f.keyId)
                f.connectedDevice?.let {
                    RangingManager.instance.clearStartTime(it)
                }
            }

            2 -> {
                WalletCorRespondent.getInstance(AppUtil.getAppContext())?.notifyBluetoothKeyLockedEvent(f.keyId)
                f.connectedDevice?.let {
                    RangingManager.instance.clearStartTime(it)
                }
            }

            255 -> {
                elementList.getElementList()
                    .firstOrNull { it.tag contentEquals TlvTags.eventData }
                    ?.value
                    ?.let {
                    VehicleStatusObservableManager.notifyCustomEvent(
                        f.keyId, it
                    )
                }
            }

            else -> Unit
        }
    }

    /**
     * Parses one TLV from offset 0 and passes its value to listeners. The controller must actually
     * be a BleConnector, or the cast throws.
     */
    private fun handleVehicleProprietaryData(f: BleConnectionController, c: BluetoothDataTransferMessage) {
        val tlv = TlvElement(c.data, 0)
        Logger2.debug(TAG, "handleVehicleProprietaryData: ${ByteUtils.toHex(tlv.encode())}")
        val vpValue = tlv.value
        if (vpValue != null) {
            (f as BleConnector).notifyListeners(vpValue)
        }
    }

    /**
     * Removes the lifecycle observer first, so no new CREATED subscriptions are made, then cancels
     * every per-key message job and empties the map.
     */
    override fun dispose() {
        lifecycleJob?.dispose()
        lifecycleJob = null
        for (job in jobsByDevice.values) {
            job.cancel()
        }
        jobsByDevice.clear()
    }

    /**
     * Delegates to the onEvent extension so the handlers can use the controller as receiver.
     */
    override fun onLifecycleChanged(connector: BleConnectionController, event: LifecycleEvent) =
        connector.onEvent(event)

    /**
     * Only CREATED is acted on. It subscribes to the listed message types and dispatches each
     * message by type to its handler.
     */
    private fun BleConnectionController.onEvent(event: LifecycleEvent) {
        when (event) {
            LifecycleEvent.CREATED -> {
                // The type list passed to observe must match the when branches below. For example,
                // 9 is neither subscribed nor handled, and 2 is not subscribed either.
                val job = observe(
                    0x0000, 0x0001, 0x0004, 0x0006, 0x0003, 0x0005, 0x0007, 0x000A, 0x0008
                ) { message ->
                    when (message.type) {
                        0 -> handApduData(this@onEvent, message)
                        1 -> handleEventNotification(this@onEvent, message)
                        3 -> handleVehicleProprietaryData(this@onEvent, message)
                        4 -> handleRangingControl(this@onEvent, message.data)
                        5 -> handlePassiveEntryStatus(this@onEvent, message)
                        6 -> handleCustomData(this@onEvent, message)
                        // Type 7 calls the one-argument, suspending handlePassiveEntryStatus
                        // inside its own work-scope coroutine.
                        7 -> getWorkScope().launch { handlePassiveEntryStatus(this@onEvent) }
                        8 -> handleDeviceCapability(this@onEvent, message.data)
                        10 -> handleMailBox(this@onEvent, message.data)
                        else -> Unit
                    }
                }
                val key = ByteUtils.toHex(keyId)
                // Put comes before cancel, so a second CREATED for the same keyId replaces the
                // older subscription and messages are not dispatched twice.
                val previous = jobsByDevice.put(key, job)
                previous?.cancel()
            }
            else -> {}
        }
    }

    /**
     * Handle of the connector manager lifecycle registration. It is set by initialize and released
     * and nulled by dispose.
     */
    private var lifecycleJob: DisposableHandle? = null

    /**
     * Must run before any controller is created, or its CREATED event is never seen and its
     * messages are never subscribed.
     */
    override fun initialize(context: Context) {
        Logger2.debug(TAG, "initialize")
        lifecycleJob = TORDERENBleConnectorManager.instance.lifecycle.observe(this)
    }

}

/*
 * Maintains one BLE GATT link to a vehicle for a single key, covering connect, pairing when
 * needed, incoming data delivery and channel-sounding ranging. connectToScanResult is the entry
 * point. Callers suspend in pendingContinuations while one launched job connects GATT, pairs if
 * the device is unbonded and writes the descriptor, then all waiters are resumed together. GATT
 * callbacks reach the connector through onCharacteristicWrite, onDescriptorWrite, emitMtu and
 * sendData, which feed gattFlow and resultFlow; consumers read them through connectionFlow and
 * awaitMtu. disconnect(reason) is the full teardown: it resets linkState to 0 and clears the
 * shared state, but only when a link or attempt existed.
 */
package com.oplus.cardigitalkey.torderen.ble

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.le.ScanResult
import android.content.Context
import com.jalrovik.utils.AppUtil
import com.oplus.cardigitalkey.dkf.key.DigitalKeyUtil
import com.oplus.cardigitalkey.torderen.ble.cs.RangingManager
import com.oplus.cardigitalkey.torderen.ble.cs.RangingSession
import com.oplus.cardigitalkey.torderen.ble.lifecycle.LifecycleEvent
import com.oplus.cardigitalkey.torderen.ble.rke.VehicleStatusObservableManager
import com.oplus.cardigitalkey.torderen.task.ApiException
import com.oplus.cardigitalkey.utils.ByteUtils
import com.oplus.cardigitalkey.utils.Logger2
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.getAndUpdate
import app.lifecycle.ConnectorLifecycle
import app.lifecycle.LifecycleSource
import org.torderen.android.digitalkey.VehicleEventListener
import app.report.DigitalKeyStatistics

/**
 * Holds one BLE link for the vehicle key keyId. linkState is 0 when idle, 1 while a connect
 * attempt runs and 2 once connected. Callers that arrive during an attempt share it rather than
 * starting another.
 */
@SuppressLint("MissingPermission")
class BleConnector constructor(
    private val coroutineScope: CoroutineScope,
    override val keyId: ByteArray
) : BleConnectionController {
    /**
     * Fetched from RangingManager on the first start or pre-start and reused afterwards; no
     * teardown path here clears it.
     */
    private var rangingSession: RangingSession? = null

    /**
     * Changed only through setBleAuthStatus so observers are notified; reset to 0 on each connect
     * call and on disconnect(reason), and preStartCSMeasurementSession requires it to be 1.
     */
    private var authStatus = 0

    /**
     * Assigned as soon as device.connectGatt returns, before the link is up, so disconnect() can
     * close a connection that is still pending.
     */
    private var gatt: BluetoothGatt? = null
    /**
     * Held by the job of the caller that won the 0-to-1 transition; the failure handler checks
     * whether it is null to tell a plain disconnect() cancel from a replaced attempt.
     */
    private var connectJob: Job? = null

    private var bluetoothDevice: BluetoothDevice? = null
    /**
     * Stored by the connect job and cleared by disconnect(); pairWithScanResult does nothing while
     * it is null.
     */
    private var scanResult: ScanResult? = null

    private val gattFlow: JobMutableSharedFlow = JobMutableSharedFlow()
    /**
     * replay = 1 lets awaitMtu return an MTU that was emitted before it was called; the cache is
     * reset on disconnect, so the next link waits for a new value.
     */
    private val resultFlow: MutableSharedFlow<Int> = MutableSharedFlow(replay = 1)

    /**
     * compareAndSet and getAndUpdate on this flow make the start and teardown decisions atomic, so
     * concurrent callers cannot both launch a connect or both run cleanup.
     */
    private val linkState = MutableStateFlow(0)

    /**
     * Exposed as deviceInfo and cleared by disconnect(reason).
     */
    private val properties by lazy { mutableMapOf<String, Any?>() }
    private val handlersByKey = mutableMapOf<String, VehicleEventListener>()
    /**
     * Keyed by package name, so registering again for the same package replaces the earlier
     * listener.
     */
    private val listeners = mutableMapOf<String, BleDataListener>()
    /**
     * Every caller currently suspended in connectToScanResult; emptied after all are resumed on
     * success or failure, and a cancelled caller removes itself.
     */
    private val pendingContinuations: ArrayList<CancellableContinuation<Unit>> = arrayListOf()

    private val pairingHelper: BlePairingHelper
    private val lifecycleRegistry: ConnectorLifecycle

    /**
     * CREATED is fired during construction, so lifecycle observers get it before any connect.
     */
    init {
        pairingHelper = BlePairingHelper()
        lifecycleRegistry = ConnectorLifecycle(this)
        lifecycleRegistry.notifyLifecycleEvent(LifecycleEvent.CREATED)
    }

    fun getBluetoothDevice(): BluetoothDevice? {
        return bluetoothDevice
    }

    /**
     * True if the pairing helper claims the device or if its MAC address string equals that of the
     * stored device.
     */
    fun isSameDevice(device: BluetoothDevice): Boolean {
        return pairingHelper.isMatchingDevice(device) ||
                (this.bluetoothDevice?.address.equals(device.address)
        )
    }

    fun pairDevice(
        bluetoothDevice: BluetoothDevice,
        keyId: ByteArray,
        startOffset: Int,
        nearOwnerIndicationBytes: Int
    ) {
        // Raw device data is forwarded unchanged, with startOffset and nearOwnerIndicationBytes,
        // to the pairing helper.
        return pairingHelper.onDeviceDataReceived(
            bluetoothDevice,
            keyId,
            startOffset,
            nearOwnerIndicationBytes
        )
    }

    fun pairWithScanResult(
        bluetoothDevice: BluetoothDevice,
        keyId: ByteArray
    ) {
        val r = runCatching {
            // Returns quietly when no connect job has stored a scan result yet.
            val scanResult = scanResult ?: return@runCatching
            pairingHelper.onAdvertisementReceived(
                bluetoothDevice,
                keyId,
                scanResult
            )
        }
        r.onFailure { throwable ->
            Logger2.error(TAG, "onFailure", throwable)
            // Any exception from the pairing helper tears the link down with reason 0.
            disconnect(0)
        }
    }

    fun notifyListeners(data: ByteArray) {
        // Each received packet goes to every registered listener on the calling thread.
        for ((_, listener) in listeners) {
            listener.onDataReceived(data)
        }
    }

    fun onCharacteristicWrite(
        gatt: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic,
        value: Int
    ) {
        gattFlow.onCharacteristicWrite(gatt, characteristic, value)
    }

    fun onDescriptorWrite(
        gatt: BluetoothGatt,
        descriptor: BluetoothGattDescriptor,
        value: Int
    ) {
        gattFlow.onDescriptorWrite(gatt, descriptor, value)
    }

    fun emitMtu(mtu: Int) {
        // MTU reported by the GATT callback; read once by awaitMtu.
        resultFlow.tryEmit(mtu)
    }

    fun sendData(dataSegment: ByteArray) {
        gattFlow.receiveDataSegment(dataSegment)
    }

    /**
     * Low-level teardown that releases GATT and cancels the job but leaves linkState, auth status,
     * listeners and waiters untouched; disconnect(reason) calls it as one step.
     */
    fun disconnect() {
        bluetoothDevice = null
        gatt?.apply {
            // The link is disconnected before close() releases the client handle, and the handle
            // is dropped right after so it is not reused.
            disconnect()
            close()
        }
        gatt = null
        // The cancelled job's onFailure runs afterwards, sees connectJob null and so still fails
        // the waiters and resets the state.
        connectJob?.cancel()
        connectJob = null
        scanResult = null
    }

    fun setBluetoothDevice(bluetoothDevice: BluetoothDevice?) {
        this.bluetoothDevice = bluetoothDevice
    }

    override fun disconnect(reason: Int) {
        // Only the first call after a link or attempt sees a nonzero previous state. For example,
        // state 2 becomes 0 and cleanup runs; a second call then sees 0 and returns without doing
        // anything.
        val state = linkState.getAndUpdate { 0 }
        if (state != 0) {
            disconnect()
            lifecycleRegistry.notifyLifecycleEvent(LifecycleEvent.DISCONNECTED)
            setBleAuthStatus(0)
            gattFlow.dispose()
            // Releases anything suspended in pairing so it does not outlive the link.
            pairingHelper.cancelWaiters()
            resultFlow.resetReplayCache()
            deviceInfo.clear()
            // The caller's reason code is reported along with the hex vehicle id and key id.
            DigitalKeyStatistics.RangingStatistics.reportRangingStart(
                AppUtil.getAppContext(),
                ByteUtils.toHex(DigitalKeyUtil.getVehicleId(keyId)),
                ByteUtils.toHex(keyId),
                reason
            )
        }
    }

    override fun removeDataListener(packageName: String) {
        listeners.remove(packageName)
    }

    override fun stopMeasurementSession() {
        // Nothing is stopped when connectedDevice is null.
        connectedDevice ?: return

        rangingSession?.stopMeasurementSession()
    }

    override fun setBleAuthStatus(status: Int) {
        if (authStatus != status) {
            Logger2.debug(TAG, "setAuthStatus: changed from $authStatus to $status")
            authStatus = status
            // Observers are notified only on an actual change; setting the same value only logs.
            VehicleStatusObservableManager.notifyBleAuthStatusChange(keyId, status)
        } else {
            Logger2.debug(TAG, "setAuthStatus: value unchanged ($status)")
        }
    }

    override fun startMeasurementSession(isPreDiscovery: Boolean): Int {
        // 255 is the failure result both when connectedDevice is null and when no session is
        // obtained.
        connectedDevice ?: return 255

        // The session is created once and reused for later starts.
        if (rangingSession == null) {
            rangingSession = RangingManager.getSession(connectedDevice!!)
        }

        return rangingSession?.startMeasurementSession(isPreDiscovery)
            ?: 255
    }

    /**
     * Returns the link state (0, 1 or 2).
     */
    override fun getLinkState(): Int {
        return linkState.value
    }

    override suspend fun connectToScanResult(context: Context, result: ScanResult) {
        // Suspends until the shared attempt ends. It fails at once with ApiException(20013) if
        // Bluetooth is off and succeeds at once if already connected (state 2). In state 1 the
        // caller only joins the waiters.
        return suspendCancellableCoroutine<Unit> { cont ->
            setBleAuthStatus(0)
            Logger2.debug(TAG, "connect ${getLinkState()} $bleAuthStatus")
            setBluetoothDevice(result.device)
            val valid = checkBluetoothSwitch(context)
            if (!valid) {
                Logger2.warn(TAG, "checkBluetoothSwitch false")
                cont.resumeWith(Result.failure(ApiException(20013)))
                return@suspendCancellableCoroutine
            }
            if (linkState.value == 2) {
                cont.resumeWith(Result.success(Unit))
                return@suspendCancellableCoroutine
            }
            // The caller is queued before the compareAndSet, so the caller that launches the job
            // is resumed by it like every other waiter.
            pendingContinuations.add(cont)
            cont.invokeOnCancellation { exception ->
                Logger2.info(TAG, "connect invokeOnCancellation", exception)
                pendingContinuations.remove(cont)
            }
            // Only the caller that moves the state from disconnected to connecting starts the connection
            if (linkState.compareAndSet(0, 1)) {
                connectJob = coroutineScope.launch {
                    Logger2.debug(TAG, "connect launch ${result.device}")
                    runCatching {
                        // One 15 s limit covers the GATT connect, optional pairing and the
                        // descriptor write; on timeout, runCatching catches the exception and the
                        // failure path runs.
                        withTimeout(15000L) {
                            scanResult = result
                            val device = result.device

                            val gattTransceiver = connectGatt(context, device)
                            // The transceiver is handed to gattFlow before pairing and the
                            // descriptor write.
                            gattFlow.updateTransceiver(gattTransceiver)
                            // Bonded devices skip pairing and go straight to the descriptor write.
                            if (!BleKeyUtils.isDeviceBonded(context, result.device)) {
                                Logger2.debug(TAG, "${result.device.toString()} pair")

                                pairingHelper.handleAdvertisement(
                                    context,
                                    keyId,
                                    result
                                )
                            }
                            gattTransceiver.writeDescriptor()
                            gattTransceiver
                        }
                    }
                        .onSuccess { gattTransceiver ->
                            if (!isActive) return@launch
                            Logger2.debug(TAG, "onSuccess: ${gattTransceiver.device}")
                            // State becomes 2 only after the descriptor write, and waiters are
                            // resumed afterwards, so each of them sees a connected link.
                            linkState.value = 2
                            for (pendingContinuation in pendingContinuations) {
                                pendingContinuation.resumeWith(Result.success(Unit))
                            }
                            pendingContinuations.clear()
                            lifecycleRegistry.notifyLifecycleEvent(LifecycleEvent.CONNECTED)

                            // On success, result 0 is reported to statistics.
                            DigitalKeyStatistics.RangingStatistics.reportRangingResult(
                                context,
                                ByteUtils.toHex(DigitalKeyUtil.getVehicleId(keyId)),
                                ByteUtils.toHex(keyId),
                                0
                            )
                        }
                        .onFailure { throwable ->
                            Logger2.error(TAG, "onFailure", throwable)
                            // A cancelled attempt that a newer one has replaced leaves the state
                            // and the waiters to it; one cancelled by disconnect() alone still
                            // resets them.
                            if (!isActive && connectJob != null) return@launch
                            // An ApiException from these steps is only logged; finally puts the
                            // state back to 0 in every case so a later connect can start.
                            try {
                                lifecycleRegistry.notifyLifecycleEvent(LifecycleEvent.CONNECTION_FAILED)
                                // With the state still 1, this runs the full cleanup, including
                                // closing the GATT stored by connectGatt.
                                disconnect(0)
                                for (pendingContinuation in pendingContinuations) {
                                    pendingContinuation.resumeWith(Result.failure(throwable))
                                }
                                pendingContinuations.clear()
                            } catch (e: ApiException) {
                                Logger2.warn(TAG, "connect: $e ")
                            } finally {
                                linkState.value = 0
                            }
                        }
                }
            }
        }
    }

    override fun setDataListener(listener: BleDataListener, packageName: String) {
        // A listener registered for a package replaces any earlier one for the same package.
        listeners[packageName] = listener
    }

    /**
     * Returns the auth status that setBleAuthStatus stores, not linkState.
     */
    override val bleAuthStatus: Int
        get() {
            Logger2.debug(TAG, "getAuthStatus ")
            return authStatus
        }

    override val deviceInfo: MutableMap<String, Any?>
        get() = properties

    override suspend fun preStartCSMeasurementSession(isPreDiscovery: Boolean): Int {
        connectedDevice ?: return 255
        // Without auth status 1, a START_RANGING event with code "4" is reported and 255 is
        // returned.
        if (bleAuthStatus != 1) {
            DigitalKeyStatistics.RangingStatistics.reportRangingEvent(
                AppUtil.getAppContext(),
                ByteUtils.toHex(DigitalKeyUtil.getVehicleId(keyId)),
                ByteUtils.toHex(keyId),
                "START_RANGING",
                "4"
            )
            return 255
        }
        // A NullPointerException from connectedDevice!! or session lookup becomes 255 instead of
        // propagating.
        try {
            if (rangingSession == null) {
                rangingSession = RangingManager.getSession(connectedDevice!!)
            }
        } catch (e: NullPointerException) {
            return 255
        }
        return rangingSession?.preStartCSMeasurementSession(isPreDiscovery)
            ?: 255
    }

    override val connectionFlow: SharedFlow<BluetoothDataChannel>
        get() = gattFlow

    override val lifecycle: LifecycleSource
        get() = lifecycleRegistry

    suspend fun awaitMtu(): Int {
        // Returns the replayed MTU if one exists, otherwise suspends until emitMtu runs.
        return resultFlow.first()
    }

    private fun checkBluetoothSwitch(context: Context): Boolean {
        return BleKeyUtils.isBluetoothEnabled(context)
    }

    private suspend fun connectGatt(context: Context, device: BluetoothDevice): BluetoothDeviceTransceiver =
        suspendCancellableCoroutine { cont ->
            // The callback may fire more than once; resume the continuation only for the first result
            val connecting = MutableStateFlow(true)
            // The arguments are autoConnect false and transport 2 (LE); success wraps the
            // BluetoothGatt in a transceiver and a failure Result passes through unchanged.
            val gatt = device.connectGatt(
                context,
                false,
                BleGattCallback(this) { result ->
                    if (connecting.compareAndSet(true, false)) {
                        cont.resumeWith(result.map { bluetoothGatt ->
                            BluetoothDeviceTransceiver(
                                coroutineScope,
                                this,
                                device,
                                bluetoothGatt
                            )
                        })
                    }
                }, 2
            )
            // Cancelling this continuation does not close the pending connection; the stored
            // handle lets disconnect() do that.
            this.gatt = gatt
        }

    companion object {
        private const val TAG = "BleConnector"
    }
}

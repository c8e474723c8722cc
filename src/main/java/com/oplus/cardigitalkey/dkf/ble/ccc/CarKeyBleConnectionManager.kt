/*
 * Keeps at most one BLE connection per digital key id and confines that map to one handler thread.
 * Short calls run there synchronously through runOnHandlerThread and block the caller. Connect
 * calls launch coroutines on a dispatcher backed by the same handler. A connect goes from an
 * optional scan, through awaitScanConnection, which suspends on a callback, into connection().
 * That method reuses or creates the map entry, and every registered PluginRegistrar adds to its
 * configuration. Disconnect events come back through ConnectionEventRelay, which removes the
 * entry, and bond-state changes fan out to the matching connection and to bond listeners.
 */
package com.oplus.cardigitalkey.dkf.ble.ccc

import android.bluetooth.BluetoothDevice
import android.bluetooth.le.ScanResult
import android.content.Context
import android.os.Handler
import android.os.HandlerThread
import com.oplus.cardigitalkey.dkf.ble.ccc.CarKeyBleConfiguration.CarKeyBleConfigurationBuilder
import com.oplus.cardigitalkey.dkf.ble.ccc.connect.connect
import com.oplus.cardigitalkey.dkf.ble.ccc.scan.CCCBleScanException
import com.oplus.cardigitalkey.dkf.ble.ccc.scan.CCCBleScanHelper
import com.oplus.cardigitalkey.dkf.ble.ccc.scan.OAFCCCBleScanManager
import com.oplus.cardigitalkey.dkf.rke.CarKeySessionManager
import com.oplus.cardigitalkey.dkf.test.TestDigitalKeyApiManager
import com.oplus.cardigitalkey.utils.Logger2
import com.oplus.cardigitalkey.utils.PermissionUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.android.asCoroutineDispatcher
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import java.util.concurrent.Callable
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.FutureTask
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import org.solrafen.android.ccc.digitalkey.IDigitalKeyCallback
import org.solrafen.android.ccc.digitalkey.IVehicleStatusCallback

class CarKeyBleConnectionManager {

    /**
     * Keyed by digital key id (configKey). Every shown read and write runs on the handler thread
     * through runOnHandlerThread, and that confinement is what lets a plain HashMap work here.
     */
    private val connections = HashMap<String, CarKeyBleConnection>()
    /**
     * Order matters: createConnection asks the registrars in this order to fill each new builder.
     * Access is guarded by synchronized(listeners) because registrars may be added from any
     * thread.
     */
    private val listeners = ArrayList<PluginRegistrar>()
    private val vehicleStatusHelper: CarKeyVehicleStatusHelper = CarKeyVehicleStatusHelper()
    /**
     * Copy-on-write lets addBondStateListener run from any thread while the handler thread
     * iterates the list.
     */
    private val bondStateListeners: CopyOnWriteArrayList<BluetoothBondStateListener> = CopyOnWriteArrayList()
    private val carKeyBleConnectionThread: HandlerThread by lazy {
        HandlerThread("carKeyBleConnectionThread").apply {
            start()
        }
    }
    /**
     * Every connection built in createConnection shares this one pool of 10 threads.
     */
    private val scheduledExecutorService by lazy {
        Executors.newScheduledThreadPool(10)
    }
    private val connectionHandler by lazy {
        Handler(carKeyBleConnectionThread.looper)
    }
    /**
     * This scope is built eagerly and touches connectionHandler, so the lazy HandlerThread is
     * started when the manager is constructed. Coroutines launched here run on that thread.
     */
    private val scope = CoroutineScope(connectionHandler.asCoroutineDispatcher("connectionHandler"))
    private val cccBleScanHelper: CCCBleScanHelper by lazy {
        CCCBleScanHelper(scope)
    }

    init {
        // The relay is registered first, so every connection gets its lifecycle before the plugins
        // below.
        addConnectionListener(ConnectionEventRelay(this))

        // In test mode without a real device the normal pairing plugin is used. Otherwise OOB
        // pairing is used with the default data converter.
        if (TestDigitalKeyApiManager.getInstance().isTestEnabled && !TestDigitalKeyApiManager.getInstance().isRealDevice) {
            addConnectionListener(BluetoothNormalPairingPlugin())
        } else {
            addConnectionListener(
                CarKeyBleOobPairingPlugin(
                    CarKeyBleOobPairingPlugin.DefaultOobDataConverter()
                )
            )
        }
        addConnectionListener(CarKeySessionManager.instance.sessionPlugin)
        addConnectionListener(vehicleStatusHelper)
        addConnectionListener(OAFCCCBleScanManager)
    }

    /**
     * Blocks the caller until the handler thread has looked up the bond state. A null state is
     * reported as error 30025, and any other value is passed to onIntegerResult.
     */
    fun getVehicleStatus(context: Context, digitalKeyId: String, callback: IDigitalKeyCallback) {
        Logger2.debug(
            LOG_TAG,"getVehicleStatus"
        )
        runOnHandlerThread {
            Logger2.debug(
                LOG_TAG,"getVehicleStatus safeCall"
            )
            val status = BleKt.getBondState(context, digitalKeyId)
            Logger2.debug(
                LOG_TAG,"status:$status"
            )
            status?.let {
                callback.onIntegerResult(status)
            } ?: run {
                callback.onRemoteError(30025)
            }
        }
    }

    /**
     * The connection whose device equals bluetoothDevice is notified first, then each bond
     * listener in the order it was added. If no connection matches, only the listeners hear of it.
     */
    fun onBluetoothBondStateChanged(
        bluetoothDevice: BluetoothDevice,
        previousState: Int,
        newState: Int
    ) {
        runOnHandlerThread {
            val carKeyBleConnection = findConnectionByDevice(bluetoothDevice)
            carKeyBleConnection?.postBondStateChanged(previousState, newState)
            for (bluetoothBondStateChangedListener in bondStateListeners) {
                bluetoothBondStateChangedListener.onBondStateChanged(
                    bluetoothDevice,
                    previousState,
                    newState
                )
            }
        }
    }

    fun updateVehicleStatus(
        digitalKeyId: String,
        vehicleStatusCallback: IVehicleStatusCallback
    ) {
        runOnHandlerThread {
            vehicleStatusHelper.registerVehicleStatusCallback(digitalKeyId, vehicleStatusCallback)
        }
    }

    /**
     * Removing the entry before disconnect means a later onConnectionDisconnected for this
     * instance finds no match and leaves the map alone. An unknown id does nothing.
     */
    fun closeVehicleConnection(digitalKeyId: String) {
        runOnHandlerThread {
            connections.remove(digitalKeyId)?.disconnect()
        }
    }

    /**
     * There is no duplicate check, so adding the same listener twice makes it notified twice.
     */
    fun addBondStateListener(bluetoothBondStateChangedListener: BluetoothBondStateListener) {
        bondStateListeners.add(bluetoothBondStateChangedListener)
    }
    /**
     * Skips scanning and connects to the caller's scan result. runCatching also captures a
     * cancellation, so the callback runs on the handler thread with a failure even when the job is
     * cancelled.
     */
    fun connectVehicle(
        context: Context,
        digitalKeyId: String,
        scanResult: ScanResult,
        callback: (Result<CarKeyBleConnection>) -> Unit
    ): Job {
        return scope.launch {
            val result = runCatching {
                awaitScanConnection(
                    context = context,
                    digitalKeyId = digitalKeyId,
                    scanResult = scanResult,
                )
            }
            result.onFailure {
                Logger2.debug(
                    LOG_TAG,
                    "connectVehicle onFailure",
                    it
                )
            }
            callback(result)
        }
    }

    /**
     * The flow is a permission check, then a shortcut for an already-ready connection, then scan
     * and connect. An existing connection that is not ready falls through to a fresh scan.
     */
    fun connectVehicle (
        context: Context,
        digitalKeyId: String,
        callback: IDigitalKeyCallback
    ): Job {
        return scope.launch {
            if (!PermissionUtil.hasBluetoothPermissions(context)) {
                callback.onRemoteError(30027)
                return@launch
            }
            // This runs directly rather than posting, because the coroutine is already on the
            // handler thread.
            val connection = getConnection(digitalKeyId)
            if (connection != null) {
                if (connection.isReady()) {
                    callback.onVoidResult()
                    return@launch
                }
            }
            val result = runCatching {
                val scanResult = cccBleScanHelper.scan(context, digitalKeyId)
                awaitScanConnection(
                    context = context,
                    digitalKeyId = digitalKeyId,
                    scanResult = scanResult
                )
            }
            result.exceptionOrNull()?.let {
                Logger2.error(
                    LOG_TAG,
                    "connectVehicle onFailure",
                    it
                )
                // Scan and connect errors keep their own code. For example, CCCBleScanException(7)
                // becomes onRemoteError(7), and any other throwable becomes 30031.
                if (it is CCCBleScanException) {
                    callback.onRemoteError(it.errorCode)
                } else {
                    callback.onRemoteError(30031)
                }
            }
            // Once the permission check passes, exactly one of onRemoteError or onVoidResult is
            // called.
            if (result.isSuccess) {
                callback.onVoidResult()
            }
        }
    }

    fun disconnectVehicle(
        context: Context,
        digitalKeyId: String,
        callback: IDigitalKeyCallback
    ) {
        // The entry stays in connections here and is removed only if onConnectionDisconnected
        // later runs for it.
        runOnHandlerThread {
            val connection = getConnection(digitalKeyId)
            if (connection != null) {
                connection.disconnect()
                callback.onVoidResult()
            } else {
                callback.onRemoteError(30031)
            }
        }
    }

    /** Connects to a car that has no stored key yet (BLE pairing); configKey names the link. */
    fun connectDevice(context: Context, configKey: String, device: BluetoothDevice, callback: CarKeyBleConnectCallback) {
        // configKey is the map key. If a connection is already stored under it, that one is reused
        // and this device is not used.
        connection(context, configKey, ByteArray(0), device, callback)
    }

    /** A plugin that must see the car's messages before the others (the legacy pairing relay). */
    fun addFirstConnectionListener(listener: PluginRegistrar) {
        // Index 0 places it ahead of the relay and the other registrars for connections created
        // afterwards. Existing connections keep the configuration they were built with. A listener
        // that is already present keeps its position.
        synchronized(listeners) {
            if (!listeners.contains(listener)) {
                listeners.add(0, listener)
            }
        }
    }

    /**
     * Returns null when no entry exists. Off the handler thread this blocks until the lookup runs.
     */
    fun getConnection(digitalKeyId: String): CarKeyBleConnection? {
        return runOnHandlerThread {
            connections[digitalKeyId]
        }
    }

    // Runs directly when already on the handler's thread, otherwise posts and waits for the result.
    private fun <V> runOnHandlerThread(callable: Callable<V>): V {
        // Without this check, a call made from the handler thread would post a task behind itself
        // and wait forever in get(). On the direct path exceptions propagate as they are. Through
        // FutureTask they arrive wrapped in ExecutionException.
        return if (Thread.currentThread() == connectionHandler.looper.thread) {
            callable.call()
        } else {
            val futureTask = FutureTask(callable)
            connectionHandler.post(futureTask)
            futureTask.get()
        }
    }

    /**
     * Runs inside createConnection on the handler thread. Each registrar adds its plugins and
     * lifecycles to the builder in list order.
     */
    private fun notifyConnectionListeners(builder: CarKeyBleConfigurationBuilder) {
        synchronized(listeners) {
            for (listener in listeners) {
                listener.registerPlugins(builder)
            }
        }
    }

    /**
     * A registrar that is already present (by equals) is ignored.
     */
    private fun addConnectionListener(listener: PluginRegistrar) {
        synchronized(listeners) {
            if (!listeners.contains(listener)) {
                listeners.add(listener)
            }
        }
    }

    private suspend fun awaitScanConnection(
        context: Context,
        digitalKeyId: String,
        scanResult: ScanResult,
    ): CarKeyBleConnection {
        // A missing IRK throws CCCBleScanException 30025 from inside this block, which fails the
        // caller. connection() may call the callback before this block returns, for a permission
        // failure or a ready connection, and resuming there is allowed.
        return suspendCancellableCoroutine { continuation ->
            val irk = BleKt.getBluetoothDeviceIrk(context, digitalKeyId) ?: throw CCCBleScanException(
                30025,
                "irk is null"
            )
            // Ensures the continuation is resumed only once.
            val resumed = MutableStateFlow(false)
            // Only the device is taken from the scan result.
            connection(
                context = context,
                digitalKeyId = digitalKeyId,
                irk = irk,
                device = scanResult.device,
                callback = object : CarKeyBleConnectCallback {
                    override fun onSuccess(connection: CarKeyBleConnection) {
                        if (resumed.compareAndSet(expect = false, update = true)) {
                            continuation.resume(connection)
                        }
                    }

                    override fun onFailure(code: Int) {
                        if (resumed.compareAndSet(expect = false, update = true)) {
                            continuation.resumeWithException(
                                CCCBleScanException(
                                    code,
                                    "connection error code $code"
                                )
                            )
                        }
                    }
                }
            )
        }
    }

    /**
     * A missing permission fails with code 12 at once on the caller's thread. getOrPut reuses an
     * existing entry, so a different irk or device is not applied to it.
     */
    private fun connection(
        context: Context,
        digitalKeyId: String,
        irk: ByteArray,
        device: BluetoothDevice,
        callback: CarKeyBleConnectCallback
    ) {
        if (!PermissionUtil.hasBluetoothPermissions(context)) {
            callback.onFailure(12)
            return
        }
        val connection = runOnHandlerThread {
            connections.getOrPut(digitalKeyId) {
                createConnection(digitalKeyId, irk, device)
            }
        }
        // A connection that is already ready reports success on the current thread without
        // launching anything.
        if (connection.isReady()) {
            callback.onSuccess(connection)
            return
        }
        // For example, if the first connect throws CCCBleScanException(11) and the second
        // succeeds, onSuccess is called. If the second throws code 7 instead, onFailure(7) is
        // called. An IllegalStateException on the first try is rethrown and reported as 11. A
        // failed connection stays in the map for the next attempt.
        scope.launch {
            runCatching {
                try {
                    connection.connect(context)
                } catch (t: Throwable) {
                    // A failure with error code 11 is retried once.
                    if (t is CCCBleScanException && t.errorCode == 11) {
                        connection.connect(context)
                    } else {
                        throw t
                    }
                }
            }.onFailure {
                if (it is CCCBleScanException) {
                    callback.onFailure(it.errorCode)
                } else {
                    callback.onFailure(11)
                }
            }.onSuccess {
                callback.onSuccess(connection)
            }
        }
    }

    /**
     * Runs inside getOrPut on the handler thread. Each connection gets its own Handler on the
     * shared looper and shares the scheduled pool.
     */
    private fun createConnection(
        digitalKeyId: String,
        irk: ByteArray,
        device: BluetoothDevice
    ): CarKeyBleConnection {
        val builder = CarKeyBleConfiguration.CarKeyBleConfigurationBuilder(digitalKeyId)
        notifyConnectionListeners(builder)
        return CarKeyBleConnection.create(
            device,
            irk,
            Handler(carKeyBleConnectionThread.looper),
            scheduledExecutorService,
            builder.build()
        )
    }

    private fun findConnectionByDevice(device: BluetoothDevice?): CarKeyBleConnection? {
        // A linear search by device equality that returns the first match.
        return connections.values.find { it.getDevice() == device }
    }

    private fun onConnectionDisconnected(carKeyBleConnection: CarKeyBleConnection) {
       // The two-argument remove only deletes the entry if it still maps to this instance. For
       // example, say A was closed and B was stored under the same key. A late disconnect for A
       // then leaves B in place.
       if (connections.remove(carKeyBleConnection.getConfigKey(), carKeyBleConnection)) {
           Logger2.debug(
               LOG_TAG,
              "onDeviceDisconnected: ${carKeyBleConnection.getDevice()}"
           )
       }
    }

    /**
     * The manager calls this on the handler thread with a non-null device.
     */
    interface BluetoothBondStateListener {
        fun onBondStateChanged(
            bluetoothDevice: BluetoothDevice?,
            previousState: Int,
            newState: Int
        )
    }

    /**
     * Posting through runOnHandlerThread keeps the map change on the handler thread, whichever
     * thread onDisconnected arrives on.
     */
    private class ConnectionEventRelay(
        private val carKeyBleConnectionManager: CarKeyBleConnectionManager
    ) : PluginRegistrar, CarKeyBleConnectionLifecycle {

        override fun onDisconnected(carKeyBleConnection: CarKeyBleConnection) {
            super.onDisconnected(carKeyBleConnection)
            carKeyBleConnectionManager.runOnHandlerThread {
                carKeyBleConnectionManager.onConnectionDisconnected(carKeyBleConnection)
            }
        }

        override fun registerPlugins(builder: CarKeyBleConfigurationBuilder) {
            builder.addLifecycle(this)
        }
    }

    /**
     * The holder is initialized on the first getInstance call, and JVM class initialization
     * creates exactly one manager.
     */
    private object InstanceHolder {
        private val instance: CarKeyBleConnectionManager = CarKeyBleConnectionManager()

        fun getInstance(): CarKeyBleConnectionManager {
            return instance
        }
    }

    companion object {
        private const val LOG_TAG = "CarKeyBleConnectionManager"

        fun getInstance(): CarKeyBleConnectionManager {
            return InstanceHolder.getInstance()
        }
    }
}

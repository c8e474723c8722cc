package com.oplus.cardigitalkey.torderen.ble

import android.bluetooth.BluetoothDevice
import android.bluetooth.le.ScanResult
import android.content.Context
import app.lifecycle.observe
import com.jalrovik.utils.AppUtil
import com.oplus.cardigitalkey.dkf.adpu.tlv.toInt
import com.oplus.cardigitalkey.dkf.key.DigitalKeyUtil
import com.oplus.cardigitalkey.dkf.oaf.OplusDiscoverManager
import com.oplus.cardigitalkey.dkf.storage2.TorderenDigitalKeyRepoFactory
import com.oplus.cardigitalkey.dkf.storage2.OperateType
import com.oplus.cardigitalkey.torderen.TORDERENApiDigitalKeyFramework
import com.oplus.cardigitalkey.torderen.ble.lifecycle.LifecycleEvent
import com.oplus.cardigitalkey.torderen.core.getWorkScope
import com.oplus.cardigitalkey.torderen.core.hasBluetoothPermissions
import com.oplus.cardigitalkey.torderen.task.ApiException
import com.oplus.cardigitalkey.rus.RusManager
import com.oplus.cardigitalkey.utils.BleUtil
import com.oplus.cardigitalkey.utils.ByteUtils
import com.oplus.cardigitalkey.utils.Logger2
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.DisposableHandle
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import java.util.concurrent.ConcurrentHashMap

object OAFBleScanManager : TORDERENApiDigitalKeyFramework.ApiInitializer {

    // The name other callers use for the object itself.
    val instance: OAFBleScanManager get() = this


    private val digitalKeyRepo by lazy {
        TorderenDigitalKeyRepoFactory.createRepo(AppUtil.getAppContext(), OperateType.APPLET)
    }

    /**
     * Holds at most one waiting scan per key, keyed by the hex of the key id. A newer wait for the
     * same key cancels the older one.
     */
    private val pendingScans = ConcurrentHashMap<String, CancellableContinuation<ScanResult>>()

    private var lifecycleJob: DisposableHandle? = null

    /**
     * ensure the bluetooth key is registered.
     */
    suspend fun registerScanKey(context: Context, keyId: ByteArray): Boolean {
        return when {
            // This `return` exits the whole function, so local keys skip the lock check below and
            // always report true.
            DigitalKeyUtil.isLocalKey(keyId) -> {
                // OEM key is no need to register
                return true
            }

            BleKeyUtils.isMacKeyById(keyId) -> {
                val mac = BleKeyUtils.getMacAddress(context, keyId) ?: return false
                matchOafDevice(context, keyId, mac)
            }

            else -> {
                val irk = BleKeyUtils.getIrk(context, keyId)
                // The same IRK bytes supply both the key material and the MAC string passed to
                // discovery.
                matchOafDeviceByKey(context, keyId, irk, BleUtil.generateResolvableAddress(irk))
            }
        }.let { key ->
            if (!key) {
                false
            } else {
                digitalKeyRepo.isLocked(keyId)
            }
        }
    }

    /**
     * unregister oaf before scan the bluetooth device.
     */
    suspend fun prepareScanKey(context: Context, keyId: ByteArray) = if (!DigitalKeyUtil.isLocalKey(keyId)) {
        // unregister oaf devices before discovery
        if (!OplusDiscoverManager.getInstance(context).stopOafDiscovery(ByteUtils.toHex(keyId))) {
            // Steps run in order (stop discovery, unregister, validate) and stop at the first
            // failure. Local (OEM) keys, which registerScanKey never registers, return true untouched.
            false
        } else {
            if (!OplusDiscoverManager.getInstance(context).unregisterOafDiscovery(ByteUtils.toHex(keyId))) {
                false
            } else {
                digitalKeyRepo.validateKey(keyId)
            }
        }
    } else {
        true
    }

    suspend fun scanBluetoothDevice(context: Context, keyId: ByteArray): ScanResult = coroutineScope {
        // Waits before the discovery starts, so a result reported while registering is not lost
        // (its own auto-connect would then connect the car and leave this waiter hanging).
        val found = async(start = CoroutineStart.UNDISPATCHED) { waitScanResult(keyId) }
        // retry the registration once
        if (!(registerScanKey(context, keyId) || registerScanKey(context, keyId))) {
            found.cancel()
            throw ApiException(30001, "oaf register failed")
        }
        found.await()
    }

    private suspend fun waitScanResult(keyId: ByteArray): ScanResult {
        // Suspends until notifyScanResult resumes this continuation for the same key.
        return suspendCancellableCoroutine { cont ->
            cont.invokeOnCancellation {
                // The two-argument remove deletes the entry only if it still maps to this
                // continuation, so a newer waiter is kept.
                pendingScans.remove(ByteUtils.toHex(keyId), cont)
            }
            // Any earlier waiter displaced here is cancelled, so it does not hang.
            pendingScans.put(ByteUtils.toHex(keyId), cont)?.cancel()
        }
    }

    suspend fun waitForScanResult(context: Context, keyId: ByteArray, device: BluetoothDevice): ScanResult {
        return suspendCancellableCoroutine { cont ->
            val found = (0 until 2).any {
                // retry matching the device once
                matchOafDevice(context, keyId, device.address)
            }
            if (!found) {
                // When both matches fail, the caller receives ApiException 30001.
                cont.resumeWithException(ApiException(30001, "no scan result"))
            } else {
                cont.invokeOnCancellation {
                    pendingScans.remove(ByteUtils.toHex(keyId), cont)
                }
                pendingScans.put(ByteUtils.toHex(keyId), cont)?.cancel()
            }
        }
    }

    /**
     * notify scanResult callback from system.
     */
    fun notifyScanResult(context: Context, filterId: String, scanResult: ScanResult) {
        // Runs first because this entry point can be reached from a system callback before the
        // framework is set up.
        TORDERENApiDigitalKeyFramework.initialize(context)
        val device = scanResult.device
        // 如果是绑定过的设备直接连接
        if (!BleKeyUtils.isDeviceBonded(context, device)) {
            val scanRecord = BleKeyUtils.getAdvertisedData(
                context, ByteUtils.hexToBytes(filterId), scanResult
            )
            val pairingCode = scanRecord?.toInt()
            val size = scanRecord?.size
            Logger2.error("OAFBleScanManager", "notifyScanResult pairingCode: $pairingCode size: $size")
            // With null or empty advertised data, the result is dropped, and any waiter stays
            // suspended.
            if (scanRecord == null || scanRecord.size == 0) {
                Logger2.error("OAFBleScanManager", "scanRecord is invalid!")
                return
            }
        }

        // The waiter is resumed before the connection is attempted, even when the permission check
        // below fails.
        pendingScans.remove(filterId)?.resume(scanResult)
        getWorkScope().launch {
            runCatching {
                if (!hasBluetoothPermissions(context)) {
                    Logger2.error("OAFBleScanManager", "check Self Bluetooth Permission false")
                    return@launch
                }
                TORDERENBleConnectorManager.connect(context, ByteUtils.hexToBytes(filterId), scanResult)
            }.exceptionOrNull()?.let {
                if (it is ApiException) {
                    Logger2.error("OAFBleScanManager", "notifyScanResult: ${it.errorCode}")
                    // Only error code 133 gets a single delayed retry. The error is logged in
                    // every case.
                    if (it.errorCode == 133) {
                        reConnect(context, ByteUtils.hexToBytes(filterId), scanResult)
                    }
                }
                Logger2.logError("OAFBleScanManager", "connect error", it)
            }
        }
    }

    override fun initialize(context: Context) {
        runCatching {
            // trigger init of the discover manager
            OplusDiscoverManager.getInstance(context.applicationContext)
        }
        // Disposing the previous observer keeps repeated initialize calls from stacking lifecycle
        // handlers.
        lifecycleJob?.dispose()
        lifecycleJob = TORDERENBleConnectorManager.lifecycle.observe {
            onLifecycleEvent(context, this, it)
        }
    }

    override fun dispose() {
        lifecycleJob?.dispose()
        lifecycleJob = null
    }

    /**
     * Handles lifecycle events for BLE digital key connections.
     *
     * - When connected: pause OAF discovery for keys registered in RUS
     * - When disconnected: resume OAF discovery for keys registered in RUS
     *
     * @param context Context used for the discover manager and the RUS lookup
     * @param controller BLE connection controller managing the connection
     * @param event Lifecycle event indicating connection state change
     */
    private fun onLifecycleEvent(
        context: Context,
        controller: BleConnectionController,
        event: LifecycleEvent
    ) {
        Logger2.debug("OAFBleScanManager", "observe ${ByteUtils.toHex(controller.keyId)} => $event")
        when (event) {
            LifecycleEvent.CONNECTED -> controller.keyId.let {
                val oemId = DigitalKeyUtil.toKeyId(it)
                // RUS is queried with the derived vehicle OEM id, but discovery is paused and
                // resumed using the key id itself.
                val keyRegistered = RusManager.getInstance(context).handler.isPauseOafByOemId(ByteUtils.toHex(oemId))
                if (keyRegistered) {
                    OplusDiscoverManager.getInstance(context).pauseOafDiscovery(ByteUtils.toHex(it))
                }
            }

            LifecycleEvent.DISCONNECTED -> controller.keyId.let {
                val oemId = DigitalKeyUtil.toKeyId(it)
                val keyRegistered = RusManager.getInstance(context).handler.isPauseOafByOemId(ByteUtils.toHex(oemId))
                if (keyRegistered) {
                    OplusDiscoverManager.getInstance(context).resumeOafDiscovery(ByteUtils.toHex(it))
                }
            }

            else -> Unit
        }
    }


    @Suppress("TooGenericExceptionCaught")
    private fun reConnect(context: Context, keyId: ByteArray, scanResult: ScanResult) {
        getWorkScope().launch {
            runCatching {
                // Waits 500 ms before one retry. A failure here is only logged and not retried
                // again.
                delay(500)
                TORDERENBleConnectorManager.connect(context, keyId, scanResult)
            }.exceptionOrNull()?.let {
                Logger2.logError("OAFBleScanManager", "reConnect error", it)
            }
        }
    }

    private fun matchOafDeviceByKey(
        context: Context,
        keyId: ByteArray,
        irk: ByteArray,
        mac: String
    ): Boolean {
        // register remote key to oplus-oaf
        val discoverManager = OplusDiscoverManager.getInstance(context)
        // Discovery is started only after registration succeeds. Otherwise this returns false.
        val registered = discoverManager.registerOafDiscoveryWithIrk(ByteUtils.toHex(keyId), irk, mac)
        if (!registered) {
            return false
        }
        return OplusDiscoverManager.getInstance(context).startOafDiscovery(ByteUtils.toHex(keyId))
    }

    private fun matchOafDevice(context: Context, keyId: ByteArray, mac: String): Boolean {
        // register remote key to oplus-oaf
        val discoverManager = OplusDiscoverManager.getInstance(context)
        val registered = discoverManager.registerOafDiscoveryWithMacAddress(ByteUtils.toHex(keyId), mac)
        if (!registered) {
            return false
        }
        return OplusDiscoverManager.getInstance(context).startOafDiscovery(ByteUtils.toHex(keyId))
    }
}

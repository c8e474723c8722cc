/*
 * Finds and connects to a vehicle's Bluetooth LE device for a digital key through OAF discovery.
 * Both scan methods register and start discovery with a key-specific scan filter, then suspend on
 * a continuation stored in pendingScans under the key id. notifyScanResult removes that
 * continuation and resumes it, then starts the endpoint and session managers and connects. A flag
 * in shared preferences records a completed registration, so later scans skip registration and
 * only wait. unregisterOafDiscovery stops and unregisters discovery and clears that flag.
 */
package com.oplus.cardigitalkey.dkf.ble.ccc.scan

import android.annotation.SuppressLint
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.content.Context
import app.prefs.SharedPreferenceUtils
import com.jalrovik.utils.AppUtil
import com.oplus.cardigitalkey.dkf.ble.ccc.BleKt
import com.oplus.cardigitalkey.dkf.ble.ccc.CarKeyBleConfiguration
import com.oplus.cardigitalkey.dkf.ble.ccc.CarKeyBleConnectionManager
import com.oplus.cardigitalkey.dkf.ble.ccc.PluginRegistrar
import com.oplus.cardigitalkey.dkf.manager.CarKeyEndpointManager
import com.oplus.cardigitalkey.dkf.oaf.OplusDiscoverManager
import com.oplus.cardigitalkey.dkf.rke.CarKeySessionManager
import com.oplus.cardigitalkey.utils.BleUtil
import com.oplus.cardigitalkey.utils.Logger2
import com.oplus.cardigitalkey.utils.PermissionUtil
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.suspendCancellableCoroutine

object OAFCCCBleScanManager: PluginRegistrar {

    private const val TAG = "OAFCCCBleScanManager"

    private const val FILE_NAME_NAME_SP = "name_sp_oaf"
    private const val KEY_IS_REGISTERED_PREFIX = "is_registered-"

    /**
     * Holds at most one waiting scan per digital key id; a result for a key with no waiter is not
     * delivered to any caller.
     */
    private val pendingScans = HashMap<String, CancellableContinuation<ScanResult>>()
    // 使用 SupervisorJob 防止其中一个子协程的异常导致整个作用域取消
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    /**
     * For example, key id "abc" gives the preference key "is_registered-abc".
     */
    private fun registrationKey(digitalKeyId: String) =
        KEY_IS_REGISTERED_PREFIX + digitalKeyId

    /**
     * Runs only when the flag is unset, so an already registered key skips the bond removal and
     * the whole finalize step, including its filter setup. Bond-removal failures are only logged
     * and do not block registration. The flag is saved only when finalizeRegistration returns
     * true, so a false result repeats this path on the next call.
     */
    @SuppressLint("MissingPermission")
    private suspend fun register(
        context: Context,
        digitalKeyId: String,
        finalizeRegistration: suspend () -> Boolean
    ) {
        val preferences = context.getSharedPreferences(
            FILE_NAME_NAME_SP,
            Context.MODE_PRIVATE
        )
        val key = registrationKey(digitalKeyId)

        if (!preferences.getBoolean(key, false)) {
            try {
                BleKt.putRemoveBondTag(context, digitalKeyId, false)
                BleKt.firstRemoveBond(context, digitalKeyId)
            } catch (t: Throwable) {
                Logger2.error(TAG, "firstRemoveBond error", t)
            }

            if (finalizeRegistration()) {
                preferences.edit().putBoolean(key, true).apply()
            }
        }

        Logger2.debug(
            TAG,
            "end register $key",
        )
    }

    /**
     * Returns false when no vehicle brand is stored or OAF registration fails; otherwise the start
     * result decides whether the key counts as registered.
     */
    private suspend fun registerAndStartOafDiscovery(
        context: Context,
        digitalKeyId: String,
        extraFilterBuilder: (ScanFilter.Builder) -> Unit
    ) {
        register(context, digitalKeyId) {

            Logger2.debug(TAG, "registerOrStartOafDiscovery $digitalKeyId")

            val vehicleBrandId = BleKt.getCarKeyVehicleBrand(context, digitalKeyId) ?: run {
                Logger2.debug(TAG, "vehicleBrandId is null")
                return@register false
            }

            // 注册OAF事件
            val registerResult = OplusDiscoverManager.getInstance(context).registerOafDiscovery(
                context,
                "CCC",
                vehicleBrandId,
                digitalKeyId,
                extraFilterBuilder
            )

            if (!registerResult) return@register false

            val startResult = OplusDiscoverManager.getInstance(context).startOafDiscovery(
                context,
                "CCC",
                vehicleBrandId,
                digitalKeyId
            )

            return@register startResult
        }
    }

    /**
     * Resumes the waiting caller before the permission check, so the caller gets the result even
     * when the connection step is skipped for missing Bluetooth permissions.
     */
    fun notifyScanResult(
        context: Context,
        digitalKeyId: String,
        scanResult: ScanResult
    ) {
        Logger2.debug(TAG, "notifyScanResult $digitalKeyId ${scanResult.device}")

        pendingScans.remove(digitalKeyId)?.resume(scanResult)

        if (!PermissionUtil.hasBluetoothPermissions(context)) {
            Logger2.debug(TAG, "checkMandatoryPermission false")
            return
        }
        // The endpoint and session managers are set up before connectVehicle, which runs after
        // them.
        CarKeyEndpointManager.init(context)
        AppUtil.setContext(context)

        // 启动车钥匙服务端
        CarKeyEndpointManager.start()
        CarKeySessionManager.instance.init(context.applicationContext)

        CarKeyBleConnectionManager.getInstance().connectVehicle(
            context,
            digitalKeyId, scanResult
        ) { result ->
            Logger2.debug(TAG, "notifyScanResult ${result.isSuccess}")
        }
    }

    /**
     * 注册插件
     */
    override fun registerPlugins(builder: CarKeyBleConfiguration.CarKeyBleConfigurationBuilder) {
    }

    /**
     * The filter targets a bonded device whose resolvable address verifies against the stored IRK.
     * It throws code 30025 if the IRK is missing, if no bonded device matches, or if the Bluetooth
     * manager or adapter is null.
     */
    @SuppressLint("MissingPermission")
    suspend fun scanBluetoothDeviceByAddress(
        context: Context,
        digitalKeyId: String
    ): ScanResult {

        registerAndStartOafDiscovery(context, digitalKeyId) {

            val bluetoothManager = context.getSystemService(BluetoothManager::class.java)
            val irk = BleKt.getBluetoothDeviceIrk(context, digitalKeyId) ?: throw CCCBleScanException(
                30025,
                "irk is null"
            )

            val bluetoothDeviceOrNull =
                bluetoothManager?.adapter?.bondedDevices?.firstOrNull { device ->
                    BleUtil.verifyResolvableAddress(device, irk)
                } ?: throw CCCBleScanException(
                    30025,
                    "bondedDevices is null"
                )

            Logger2.debug(TAG, "bluetoothDevice ${bluetoothDeviceOrNull.address}")

            it.setDeviceAddress(bluetoothDeviceOrNull.address)
        }
        // Suspends until notifyScanResult resumes this key. put returns any earlier waiter for the
        // same key, which is cancelled, so a second scan replaces the first.
        return suspendCancellableCoroutine {
            pendingScans.put(digitalKeyId, it)?.cancel()
        }
    }

    /**
     * The address comes from a bonded device matched by the IRK and falls back to the stored BLE
     * address. Code 30025 is thrown if the IRK or both addresses are missing.
     */
    @SuppressLint("MissingPermission")
    suspend fun scanBluetoothDeviceByIrk(
        context: Context,
        digitalKeyId: String
    ): ScanResult {

        registerAndStartOafDiscovery(context, digitalKeyId) {

            val irk = BleKt.getBluetoothDeviceIrk(context, digitalKeyId) ?: throw CCCBleScanException(
                30025,
                "irk is null"
            )

            val address = BleKt.findBondedBluetoothDevice(
                context, digitalKeyId, irk
            )?.address ?: BleKt.getBluetoothDeviceBleAddress(context, digitalKeyId) ?: throw CCCBleScanException(
                30025,
                "address is null"
            )

            Logger2.debug(
                TAG,
                "scanBluetoothDeviceByIrk address = $address"
            )

            // The IRK is passed in reversed byte order, so the stored array is copied and reversed
            // before the hidden setter gets it.
            setIrkDeviceAddress(
                it,
                address,
                irk.reversedArray()
            )
        }

        // Suspends in the same way as the address scan; it waits here even when registration was
        // skipped.
        return suspendCancellableCoroutine {
            pendingScans.put(digitalKeyId, it)?.cancel()
        }
    }

    // setDeviceAddress(String, int, byte[]) 不是公开API，通过反射调用
    fun setIrkDeviceAddress(builder: ScanFilter.Builder, address: String, irk: ByteArray) {
        // getDeclaredMethod throws NoSuchMethodException if this three-argument overload is
        // absent, and invoke passes on any exception from the setter.
        val method = ScanFilter.Builder::class.java.getDeclaredMethod("setDeviceAddress", String::class.java, Int::class.javaPrimitiveType,  ByteArray::class.java)
        method.isAccessible = true
        method.invoke(builder, address, 1, irk)
    }

    /**
     * Removing the flag makes the next scan for this key run the first-time registration path
     * again.
     */
    private fun clearRegistration(context: Context, digitalKeyId: String) {
        SharedPreferenceUtils.remove(
            context,
            FILE_NAME_NAME_SP,
            registrationKey(digitalKeyId)
        )
        Logger2.debug(TAG, "unregister $digitalKeyId")
    }

    suspend fun unregisterOafDiscovery(
        context: Context,
        digitalKeyId: String
    ) {
        Logger2.debug(TAG, "unregisterOafDiscovery $digitalKeyId")

        // Returning early here leaves discovery running and the registration flag set.
        val vehicleBrandId = BleKt.getCarKeyVehicleBrand(context, digitalKeyId) ?: run {
            Logger2.debug(TAG, "vehicleBrandId is null")
            return
        }

        // Discovery is stopped before it is unregistered, and the flag is cleared only after both
        // calls return.
        OplusDiscoverManager.getInstance(context).stopOafDiscovery(
            context,
            "CCC",
            vehicleBrandId,
            digitalKeyId
        )

        OplusDiscoverManager.getInstance(context).unregisterOafDiscovery(
            context,
            "CCC",
            vehicleBrandId,
            digitalKeyId
        )
        clearRegistration(context, digitalKeyId)
    }

}

/*
 * Finds the Bluetooth peer of a digital key by reading its BLE address and IRK from the key's
 * endpoint configuration, then matching them against the adapter's bonded devices by resolvable
 * address or exact address. It reports a numeric bond state and runs a removal of an existing
 * bond, skipped once a key's "removeBond" flag is stored. The singleton registers itself as a
 * bond-state listener when first used, and its bond-state callback and a 5-second timeout both
 * release the latch that firstRemoveBond waits on. The "removeBond" preferences hold a per-key
 * flag and an IRK-hex to address mapping, so the device can still be found after the endpoint's
 * address changes.
 */
package com.oplus.cardigitalkey.dkf.ble.ccc

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Context

import app.prefs.SharedPreferenceUtils

import com.jalrovik.utils.AppUtil
import com.oplus.cardigitalkey.dkf.adpu.tlv.toHexString
import com.oplus.cardigitalkey.dkf.manager.CarKeyEndpointManager
import com.oplus.cardigitalkey.dkf.test.TestDigitalKeyApiManager
import com.oplus.cardigitalkey.utils.BleUtil
import com.oplus.cardigitalkey.utils.ByteUtils
import com.oplus.cardigitalkey.utils.DisplayUtil
import com.oplus.cardigitalkey.utils.Logger2

import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

@SuppressLint("MissingPermission")
@OptIn(ExperimentalStdlibApi::class)
object BleKt : CarKeyBleConnectionManager.BluetoothBondStateListener {

    /**
     * Single scheduler thread that runs the 5-second removal timeout.
     */
    private val timeoutExecutor = Executors.newSingleThreadScheduledExecutor()
    /**
     * Pending timeout, cancelled by the bond callback or by the waiter once removal ends; null
     * when none is scheduled.
     */
    private var timeoutTask: ScheduledFuture<*>? = null
    /**
     * Shared by concurrent firstRemoveBond calls: null means no removal cycle is in progress, and
     * the caller that installs a latch does the work while the others only wait on it.
     */
    private val bondLatchRef = AtomicReference<CountDownLatch?>(null)

    init {
        // Registering here means callbacks start arriving only once the object has been
        // initialised.
        CarKeyBleConnectionManager.getInstance().addBondStateListener(this)
    }

    fun getBluetoothDeviceBleAddress(context: Context, digitalKeyId: String): String? {
        val endpoint = CarKeyEndpointManager.findEndpoint(digitalKeyId) ?: return null
        val bleAddressText =
            endpoint.deviceConfiguration?.wirelessCapConfiguration?.mWccConfiguration?.mBleAddress
                ?: return null
        // Text that already contains colons is returned unchanged.
        if (bleAddressText.contains(":")) {
            return bleAddressText
        }
        try {
            // Otherwise the text is read as raw hex bytes and each byte's hex text is joined with
            // colons; a parse failure falls through to null.
            return bleAddressText.hexToByteArray()?.joinToString(":") { it.toHexString() }
        } catch (ex: NumberFormatException) {
            Logger2.error(
                "BleKt",
                "getBluetoothDeviceBleAddress: failed to parse hex string, address=$bleAddressText",
                ex
            )
        }
        return null
    }

    fun getBluetoothDeviceIrk(context: Context, digitalKeyId: String): ByteArray? {
        // Test keys take their IRK from the test manager, not from the endpoint configuration.
        val isTestDigitalKey = TestDigitalKeyApiManager.instance.isTestDigitalKey(digitalKeyId)
        Logger2.debug("BleKt", "getBluetoothDeviceIrk: $digitalKeyId, isTestDigitalKey = ${isTestDigitalKey}")
        if (isTestDigitalKey) {
            return TestDigitalKeyApiManager.instance.getBluetoothDeviceIrk(digitalKeyId)
        } else {
            val endpoint = CarKeyEndpointManager.findEndpoint(digitalKeyId) ?: return null
            return endpoint.deviceConfiguration?.wirelessCapConfiguration?.mWccConfiguration?.mPeerBleIrk
        }
    }

    fun findBondedBluetoothDevice(context: Context, digitalKeyId: String, irk: ByteArray): BluetoothDevice? {
        val bleAddress = getBluetoothDeviceBleAddress(context, digitalKeyId)
        return getBondedBluetoothDevice(context, irk, bleAddress)
    }

    private fun getBondedBluetoothDevice(
        context: Context,
        irk: ByteArray,
        bleAddress: String?
    ): BluetoothDevice? {
        val bluetoothManager = context.getSystemService(android.bluetooth.BluetoothManager::class.java)
        val bondedDevices = bluetoothManager?.adapter?.bondedDevices
        // A missing service, adapter or bonded set all give null.
        if (bondedDevices == null) {
            return null
        }

        for (device in bondedDevices) {
            Logger2.debug(
                "BleKt",
                "getBondedBluetoothDevice device: ${device.address} ${bleAddress} = ${
                    BleUtil.verifyResolvableAddress(
                        device,
                        irk
                    )
                }"
            )
        }

        // The first bonded device wins if its address resolves with the IRK or equals bleAddress
        // as an exact string, so letter case matters; with a null bleAddress only the IRK can
        // match.
        val device = bondedDevices.find {
            BleUtil.verifyResolvableAddress(it, irk) || it.address == bleAddress
        }
        return device
    }

    fun getCarKeyVehicleBrand(context: Context, digitalKeyId: String): String? {
        // The endpoints map itself is the lock held while it is scanned; the key ID's hex text
        // must equal digitalKeyId exactly.
        synchronized(CarKeyEndpointManager.endpoints) {
            return CarKeyEndpointManager.endpoints.values.find { endpoint ->
                ByteUtils.toHex(endpoint.keyId) == digitalKeyId
            }?.let { endpoint ->
                endpoint.vehicleBrandId
            }
        }
    }

    // 0 = connected, 1 = bonded, 2 = not bonded, null = no irk
    fun getBondState(context: Context, digitalKeyId: String): Int? {
        var bondState: Int? = null
        val connection = CarKeyBleConnectionManager.getInstance().getConnection(digitalKeyId)
        // A ready connection gives 0 at once, without any IRK or bonded-device lookup.
        if (connection?.isReady() == true) {
            bondState = 0
        } else {
            val irk = BleKt.getBluetoothDeviceIrk(context, digitalKeyId)
            Logger2.debug("BleKt", "irk=${irk?.let { it.toHexString() }}")
            if (irk == null) {
                return bondState
            }
            val device = BleKt.findBondedBluetoothDevice(context, digitalKeyId, irk)
            // From here a missing device, or one found but not BOND_BONDED, stays 2.
            bondState = 2
            if (device != null) {
                Logger2.debug("BleKt", "bondState: ${device.bondState}")
                if (device.bondState == BluetoothDevice.BOND_BONDED) {
                    bondState = 1
                }
            }
        }
        return bondState
    }

    fun isBluetoothDeviceBonded(context: Context, digitalKeyId: String): Boolean {
        // Both IRK and address are required; if either is missing the result is false, even though
        // matching by IRK alone would be possible.
        val irk = getBluetoothDeviceIrk(context, digitalKeyId) ?: return false
        val bleAddress = getBluetoothDeviceBleAddress(context, digitalKeyId) ?: return false
        return isBondedBluetoothDevice(context, irk, bleAddress)
    }

    fun isBondedBluetoothDevice(context: Context, irk: ByteArray, bleAddress: String): Boolean {
        Logger2.debug("BleKt", "isBonded ${irk.toHexString()} $bleAddress")
        val bluetoothManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        val bondedDevices = bluetoothManager.adapter?.bondedDevices
        val bluetoothDevice = bondedDevices?.find { device ->
            Logger2.debug("BleKt","${device.address} = ${BleUtil.verifyResolvableAddress(device, irk)}")
            // A device counts if its address resolves with the IRK or equals the stored address.
            BleUtil.verifyResolvableAddress(device, irk) || bleAddress == device.address }
        return bluetoothDevice != null
    }

    fun isBluetoothEnabled(context: Context) : Boolean {
        val bluetoothManager = context.getSystemService(BluetoothManager::class.java)
        return bluetoothManager?.adapter?.isEnabled ?: false
    }

    override fun onBondStateChanged(bluetoothDevice: BluetoothDevice?, previousState: Int, newState: Int) {
        Logger2.debug("BleKt", "onBluetoothBondStateChanged: $bluetoothDevice, $previousState, $newState")
        // Only the BONDED to NONE transition releases the waiter, and the device is not checked,
        // so the removal of any bond ends the wait.
        if (previousState == BluetoothDevice.BOND_BONDED && newState == BluetoothDevice.BOND_NONE) {
            bondLatchRef.get()?.countDown()
            timeoutTask?.cancel(false)
            timeoutTask = null
        }
    }

    private fun hasRemoveBondTag(context: Context, digitalKeyId: String): Boolean {
        val tag = getRemoveBondTag(digitalKeyId)
        // Defaults to false, so a key with no stored flag gets a removal attempt.
        return SharedPreferenceUtils.getBoolean(
            context,
            "removeBond",
            tag,
            false
        )
    }

    private fun getRemoveBondTag(digitalKeyId: String): String {
        return "new_remove_bond_tag_$digitalKeyId"
    }

    private fun tryRemoveBond(context: Context, digitalKeyId: String): Boolean {
        val irk = getBluetoothDeviceIrk(context, digitalKeyId)
        if (irk != null) {
            Logger2.debug("BleKt", "irk: ${irk.toHexString()}")
            // This lookup prefers the address saved under the IRK over the endpoint's current one.
            val device = BleKt.findBondedBluetoothDeviceForId(context, digitalKeyId)
            if (device != null) {
                Logger2.debug("BleKt", "removeBond: - $device")
                return try {
                    Logger2.debug("BleKt", "removeBond: $device")
                    // removeBond is looked up on the device's runtime class by reflection; any
                    // failure, including a missing method, ends in false.
                    val removeBond = device.javaClass.getDeclaredMethod("removeBond")
                    val result = removeBond.invoke(device) as Boolean
                    result
                } catch (ex: Exception) {
                    Logger2.error("BleKt", "removeBond error", ex)
                    false
                }
            }
        }
        return false
    }

    /**
     * Runs on the executor thread after 5 seconds with no bond callback, letting the waiter go on.
     */
    private fun onTimeout() {
        Logger2.debug("BleKt", "time out")
        bondLatchRef.get()?.countDown()
        timeoutTask = null
    }

    /**
     * Stored under a per-key name in the "removeBond" preference group.
     */
    fun putRemoveBondTag(context: Context, digitalKeyId: String, hasRemoveBond: Boolean) {
        SharedPreferenceUtils.putBoolean(
            context,
            "removeBond",
            getRemoveBondTag(digitalKeyId),
            hasRemoveBond
        )
    }

    // 根据irk查询
    private fun findBondedBluetoothDeviceForId(context: Context, digitalKeyId: String): BluetoothDevice? {
        val irk = getBluetoothDeviceIrk(context, digitalKeyId) ?: return null
        // The address stored under the IRK's hex (saveRemoveBondTag) is preferred; the endpoint's
        // current address is the default when nothing is stored.
        val bleAddress =
            SharedPreferenceUtils.getString(
                AppUtil.getAppContext(),
                "removeBond", ByteUtils.toHex(irk), getBluetoothDeviceBleAddress(context, digitalKeyId)
            )
        return getBondedBluetoothDevice(context, irk, bleAddress)
    }

    private fun saveRemoveBondTag(context: Context, digitalKeyId: String, hasRemoveBond: Boolean) {
        // The flag is written first, so it persists even when the IRK or address is missing and no
        // mapping is saved.
        putRemoveBondTag(context, digitalKeyId, hasRemoveBond)
        val irk = getBluetoothDeviceIrk(context, digitalKeyId) ?: return
        val bleAddress = getBluetoothDeviceBleAddress(context, digitalKeyId) ?: return
        SharedPreferenceUtils.putString(
            context,
            "removeBond",
            ByteUtils.toHex(irk),
            bleAddress
        )
        Logger2.debug("BleKt", "saveRemoveBondTag ${ByteUtils.toHex(irk)} $bleAddress $hasRemoveBond")
    }

    fun firstRemoveBond(context: Context, digitalKeyId: String) {
        // In test mode, on an unfolded multi-screen display, the call returns at once with no
        // removal and no wait.
        if ((TestDigitalKeyApiManager.instance.isEnabled() && !DisplayUtil.instance
                .isFolded(context) && !DisplayUtil.instance.isSingleScreen(context))) {
            return
        }

        Logger2.debug("BleKt", "firstRemoveBond: start $digitalKeyId count = ${bondLatchRef.get()?.count.toString()}")
        // Only one caller installs the latch; any other caller skips straight to awaiting it.
        if (bondLatchRef.compareAndSet(null, CountDownLatch(1))) {
            Logger2.debug("BleKt", "countDownLatch: $digitalKeyId count = ${bondLatchRef.get()?.count.toString()}")
            try {
                if (!hasRemoveBondTag(context, digitalKeyId)) {
                    val removeBond = tryRemoveBond(context, digitalKeyId)
                    Logger2.debug("BleKt", "removeBond: $removeBond")
                    if (removeBond) {
                        // The timeout is scheduled before waiting, so the wait ends at the
                        // callback or after about 5 seconds, whichever is first.
                        timeoutTask = timeoutExecutor.schedule({
                            onTimeout()
                        }, 5, TimeUnit.SECONDS)
                        bondLatchRef.get()?.await()
                        timeoutTask?.cancel(false)
                        timeoutTask = null
                        Logger2.debug("BleKt", "saveRemoveBondTag")
                    } else {
                        // Failure to start removal releases the latch at once.
                        bondLatchRef.get()?.countDown()
                        Logger2.debug("BleKt", "countDownLatch: 2 count = ${bondLatchRef.get()?.count.toString()}")
                    }
                    // The flag is saved whether removal succeeded or failed, so each key gets only
                    // one attempt.
                    saveRemoveBondTag(context, digitalKeyId, true)
                } else {
                    // The key was handled before, so waiters are released immediately.
                    bondLatchRef.get()?.countDown()
                    Logger2.debug("BleKt", "countDownLatch: 1 count = ${bondLatchRef.get()?.count.toString()}")
                }
            } catch (ex: Exception) {
                Logger2.error("BleKt", "error", ex)
                // Releasing on error keeps every waiter from blocking forever.
                bondLatchRef.get()?.countDown()
            }
        }
        Logger2.debug("BleKt", "firstRemoveBond: await $digitalKeyId count = ${bondLatchRef.get()?.count.toString()}")
        // Every caller waits on the same latch; compareAndSet clears it only if it is still that
        // latch, so the next call starts a fresh cycle.
        val latch = bondLatchRef.get()
        latch?.await()
        bondLatchRef.compareAndSet(latch, null)
        Logger2.debug("BleKt", "firstRemoveBond: end $digitalKeyId")
    }
}

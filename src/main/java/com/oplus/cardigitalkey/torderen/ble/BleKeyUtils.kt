/*
 * Helpers that look up a stored digital key by keyId through DigitalKeyManager and turn its hex
 * oemData into Bluetooth facts: a MAC address, an IRK, a static passcode, or whether the key is
 * addressed by MAC or by IRK. The scanners use getMacAddress, getIrk and getAdvertisedData;
 * getAdvertisedData uses the passcode to decrypt the 0x7F advertising payload. The bonding checks
 * and bond removal take one of two branches. MAC keys compare each bonded device's address, and
 * other keys test each bonded device with BleUtil.verifyResolvableAddress against the IRK. Bond
 * removal calls BluetoothDevice's removeBond through reflection and logs failures instead of
 * throwing them.
 */
package com.oplus.cardigitalkey.torderen.ble

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import com.jalrovik.utils.AppUtil
import com.oplus.cardigitalkey.dkf.ble.ccc.scan.isPtcSupportIrk
import com.oplus.cardigitalkey.dkf.key.DigitalKeyManager
import com.oplus.cardigitalkey.dkf.key.DigitalKeyUtil
import com.oplus.cardigitalkey.dkf.storage2.TorderenDkDatabean
import com.oplus.cardigitalkey.torderen.core.hasBluetoothPermissions
import com.oplus.cardigitalkey.torderen.task.ApiException
import com.oplus.cardigitalkey.utils.AesUtils
import com.oplus.cardigitalkey.utils.BleUtil
import com.oplus.cardigitalkey.utils.ByteUtils
import com.oplus.cardigitalkey.utils.Logger2

object BleKeyUtils {
    @JvmStatic
    fun getMacAddress(context: Context, keyId: ByteArray): String? {
        // Returns null when no key has this id; only the length of oemData is logged, not its
        // content.
        val key = DigitalKeyManager.getInstance(context).findKeyById(keyId) ?: return null
        Logger2.debug("BleUtils", "oemData:: ${key.oemData?.length}")
        return DigitalKeyUtil.parseMacAddress(ByteUtils.hexToBytes(key.oemData))
    }

    @JvmStatic
    fun getIrk(context: Context, keyId: ByteArray): ByteArray {
        // Unlike getMacAddress, a missing key throws ApiException 20100 instead of returning null.
        val key =
            DigitalKeyManager.getInstance(context).findKeyById(keyId) ?: throw ApiException(
                20100
            )
        return DigitalKeyUtil.parseIrk(ByteUtils.hexToBytes(key.oemData))
    }

    @JvmStatic
    fun getAdvertisedData(context: Context, keyId: ByteArray, result: ScanResult): ByteArray? {
        val key = DigitalKeyManager.getInstance(context).findKeyById(keyId) ?: return null
        // The static passcode parsed from oemData serves as the AES key for the advertised 0x7F
        // payload.
        val staticPasscode = DigitalKeyUtil.parseStaticPasscode(ByteUtils.hexToBytes(key.oemData))
        val data = result.scanRecord?.let {
            getScanRecordPayload(it, staticPasscode)
        }
        // A missing scan record and an empty array from getScanRecordPayload (no 0x7F entry) both
        // become null, so callers only need to test for null.
        return if (data == null || data.isEmpty()) null else data
    }

    @JvmStatic
    fun isBluetoothEnabled(context: Context): Boolean {
        // The !! throws NullPointerException if getSystemService returns no BluetoothManager.
        val bluetoothManager = context.getSystemService(BluetoothManager::class.java)!!
        return bluetoothManager.adapter.isEnabled
    }

    @JvmStatic
    @SuppressLint("MissingPermission")
    fun isDeviceBonded(context: Context, bluetoothDevice: BluetoothDevice): Boolean {
        val bluetoothManager = context.getSystemService(BluetoothManager::class.java)!!
        val bondedDeviceList = bluetoothManager.adapter.bondedDevices
        // Compares whole BluetoothDevice objects against the adapter's current bonded set.
        return bondedDeviceList.any { it == bluetoothDevice }
    }

    @JvmStatic
    fun isKeyDeviceBonded(context: Context, digitalKeyData: TorderenDkDatabean): Boolean {
        val bluetoothManager = context.getSystemService(BluetoothManager::class.java)!!
        val bondedDeviceList = bluetoothManager.adapter.bondedDevices
        // True when oemData marks the key as using a fixed MAC address. Otherwise the device
        // advertises resolvable addresses that only the IRK can recognise.
        val x = DigitalKeyUtil.usesMacAddress(ByteUtils.hexToBytes(digitalKeyData.oemData))
        return if (x) {
            val mac = DigitalKeyUtil.parseMacAddress(ByteUtils.hexToBytes(digitalKeyData.oemData))
            bondedDeviceList.any { it.address == mac }
        } else {
            val byteIrk = DigitalKeyUtil.parseIrk(ByteUtils.hexToBytes(digitalKeyData.oemData))
            // Any bonded device whose address resolves with this IRK counts as the key's device.
            bondedDeviceList.any { BleUtil.verifyResolvableAddress(it, byteIrk) }
        }
    }

    @JvmStatic
    fun isMacKey(digitalKeyData: TorderenDkDatabean): Boolean {
        return DigitalKeyUtil.usesMacAddress(ByteUtils.hexToBytes(digitalKeyData.oemData))
    }

    @JvmStatic
    fun isMacKeyById(keyId: ByteArray): Boolean {
        // Uses the application context because none is passed in.
        val context = AppUtil.getAppContext()
        val key = DigitalKeyManager.getInstance(context).findKeyById(keyId)
        if (key == null) {
            Logger2.error("BleUtils", "key is null .just retun false ")
            return false
        }
        return DigitalKeyUtil.usesMacAddress(ByteUtils.hexToBytes(key.oemData))
    }

    @JvmStatic
    fun needsBondRequest(digitalKeyData: TorderenDkDatabean): Boolean {
        return !DigitalKeyUtil.usesMacAddress(ByteUtils.hexToBytes(digitalKeyData.oemData))
                && !isPtcSupportIrk(AppUtil.getAppContext())
                && (!hasBluetoothPermissions(AppUtil.getAppContext())
                || !isKeyDeviceBonded(AppUtil.getAppContext(), digitalKeyData))
    }

    @JvmStatic
    fun padCode(code: String): String {
        // Left-pads to six characters with zeros, for example "42" becomes "    42" and then
        // "000042". Inner spaces also turn into zeros, and codes longer than six characters stay
        // unchanged.
        return String.format("%6s", code).replace(' ', '0')
    }

    @JvmStatic
    fun getScanRecordPayload(scanRecord: ScanRecord, key: ByteArray): ByteArray {
        // Looks up advertising data type 0x7F first, then manufacturer data with company id 0x7F.
        // With neither present, an empty array is returned and no decryption runs.
        val staticPayload =
            scanRecord.advertisingDataMap.get(0x7F) ?: scanRecord.getManufacturerSpecificData(0x7F)
            ?: return ByteArray(0)
        // Decrypts with AES-CTR under the given key, which in this file is the static passcode.
        return AesUtils.aesCtrDecrypt(staticPayload, key)
    }

    /**
     * 解除钥匙对应设备的蓝牙绑定
     */
    @JvmStatic
    fun removeBondByKeyId(keyId: ByteArray) {
        Logger2.debug("BleUtils", "removeBluetoothBond")
        val context = AppUtil.getAppContext()
        // Does nothing when the key is not found.
        val key = DigitalKeyManager.getInstance(context).findKeyById(keyId) ?: return
        // The same oemData flag chosen in isKeyDeviceBonded picks whether the bond is found by MAC
        // or by IRK.
        if (DigitalKeyUtil.usesMacAddress(ByteUtils.hexToBytes(key.oemData))) {
            removeBondByMac(DigitalKeyUtil.parseMacAddress(ByteUtils.hexToBytes(key.oemData)))
        } else {
            removeBondByIrk(DigitalKeyUtil.parseIrk(ByteUtils.hexToBytes(key.oemData)))
        }
    }

    @JvmStatic
    private fun removeBondByIrk(irk: ByteArray) {
        try {
            val bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
            // 判断蓝牙连接权限
            if (ContextCompat.checkSelfPermission(AppUtil.getAppContext(), Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                Logger2.error("BleUtils", "do not have BLUETOOTH_CONNECT permission: ")
            } else {
                val pairedDeviceList = bluetoothAdapter.getBondedDevices()
                for (device in pairedDeviceList) {
                    // Stops at the first bonded device that resolves with the IRK, so at most one
                    // bond is removed per call.
                    val b = BleUtil.verifyResolvableAddress(device, irk)
                    if (b) {
                        try {
                            // removeBond is looked up on the device's runtime class. A missing
                            // method or a failed invoke is logged, and the loop still ends.
                            val createBondMethod =
                                device.javaClass.getMethod("removeBond")
                            createBondMethod.invoke(device)
                        } catch (e: Exception) {
                            Logger2.error("BleUtils", "removeBondFromIrk failed, $e ")
                        }
                        break
                    }
                }
            }
        } catch (e: Exception) {
            // Any other failure, such as a null default adapter, is logged and not rethrown.
            Logger2.error("BleUtils", "removeBondFromIrk exception: $e")
        }
    }

    @JvmStatic
    fun removeBondByMac(mac: String?) {
        Logger2.debug("BleUtils", "removeBondFromMac mac: $mac")
        try {
            val bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
            // 判断蓝牙连接权限
            if (ContextCompat.checkSelfPermission(AppUtil.getAppContext(), Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                Logger2.error("BleUtils", "do not have BLUETOOTH_CONNECT permission: ")
            } else {
                val pairedDeviceList = bluetoothAdapter.getBondedDevices()
                for (device in pairedDeviceList) {
                    // Exact string comparison, so mac must match the letter case of
                    // BluetoothDevice.getAddress, which is upper-case hex.
                    if (device.address == mac) {
                        try {
                            val createBondMethod =
                                device.javaClass.getMethod("removeBond")
                            createBondMethod.invoke(device)
                        } catch (e: Exception) {
                            Logger2.error("BleUtils", "removeBondFromMac failed, $e ")
                        }
                        break
                    }
                }
            }
        } catch (e: Exception) {
            // Failures outside the removeBond call, such as a null default adapter, are logged and
            // swallowed.
            Logger2.error("BleUtils", "removeBondFromMac Exception: $e")
        }
    }
}

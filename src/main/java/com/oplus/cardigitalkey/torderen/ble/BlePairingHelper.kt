/*
 * Drives BLE bonding for a scanned device by suspending coroutines until bond-state or
 * advertisement callbacks arrive. handleAdvertisement and repair start a flow and park a
 * continuation in one of three waiter fields. onDeviceDataReceived or onAdvertisementReceived
 * later resume and clear that continuation as the bond state moves. setDevicePin derives the PIN
 * from advertised data and confirms pairing, and the addresses of devices whose bond was started
 * here let isMatchingDevice recognise them. cancelWaiters cancels any parked continuation, which
 * makes its suspended caller throw CancellationException.
 */
package com.oplus.cardigitalkey.torderen.ble

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.le.ScanResult
import android.content.Context
import app.report.DigitalKeyStatistics
import com.jalrovik.utils.AppUtil
import com.oplus.cardigitalkey.dkf.adpu.tlv.toInt
import com.oplus.cardigitalkey.torderen.task.ApiException
import com.oplus.cardigitalkey.utils.Logger2
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

@SuppressLint("MissingPermission")
public class BlePairingHelper : BleScanListener {
    /**
     * Each waiter pairs the scan result being paired with the continuation parked for it; null
     * means no caller is suspended at that step.
     */
    private var unbondWaiter: Pair<ScanResult, CancellableContinuation<Unit>>? = null
    private var bondWaiter: Pair<ScanResult, CancellableContinuation<Unit>>? = null
    /**
     * Resumed with true by onAdvertisementReceived for the same device, and with false when
     * bonding ends in either success or failure.
     */
    private var pinWaiter: Pair<ScanResult, CancellableContinuation<Boolean>>? = null //true 需要设置pin码

    /**
     * Holds addresses for which createBond was started here; an entry leaves when bonding succeeds
     * or fails.
     */
    private val pairingDeviceAddresses: MutableList<String> = mutableListOf()

    companion object {
    }

    private suspend fun waitUnbond(result: ScanResult) = suspendCancellableCoroutine<Unit> {
        // A second waitUnbond cancels the earlier caller's continuation before replacing it, so
        // only the newest caller keeps waiting.
        unbondWaiter?.second?.cancel()
        unbondWaiter = Pair(result, it)
    }

    private suspend fun waitBond(context: Context, result: ScanResult) =
        suspendCancellableCoroutine<Unit> {
            // Resumed by onDeviceDataReceived when bonding ends in BONDED or NONE.
            bondWaiter = Pair(result, it)
            Logger2.debug("BlePairingHelper", "waitBond!!!!!! ")
        }

    private suspend fun waitPin(result: ScanResult) =
        suspendCancellableCoroutine<Boolean> {
            pinWaiter?.second?.cancel()
            pinWaiter = Pair(result, it)
            Logger2.debug("BlePairingHelper", "waitPin device:${result.device}")
        }

    private fun setDevicePin(
        context: Context,
        device: BluetoothDevice,
        keyId: ByteArray,
        result: ScanResult
    ) { //设置pin码

        // Stops the PIN from being set on a device other than the one the advertisement came from;
        // a mismatch aborts with ApiException 30001.
        if (device != result.device) {
            Logger2.error("BlePairingHelper", "device not match!")
            throw ApiException(30001, "device not match!")
        }

        val advData = BleKeyUtils.getAdvertisedData(context, keyId, result)
            ?: throw ApiException(30001, "pairingCode is null")
        // The advertised bytes become an integer, which is padded as a string by padCode and
        // passed to setPin as that string's bytes.
        val pairingCode = advData.toInt()
        Logger2.debug(
            "BlePairingHelper",
            "pairingCode is ******"
        )

        device.setPin(BleKeyUtils.padCode(pairingCode.toString()).toByteArray())
        // Confirms the pairing once the PIN is set.
        device.setPairingConfirmation(true)
    }

    internal suspend fun repair(
        scanResult: ScanResult,
        context: Context,
        keyId: ByteArray
    ) = coroutineScope {
        val device = scanResult.device
        Logger2.debug("BlePairingHelper", "repair $device")
        // Returns only after onDeviceDataReceived sees BONDED then BONDING, or a failed bond.
        waitUnbond(scanResult)
        setDevicePin(context, device, keyId, scanResult)
        waitBond(context, scanResult)
    }


    override fun cancelWaiters() {
        unbondWaiter?.second?.cancel()
        unbondWaiter = null

        bondWaiter?.second?.cancel()
        bondWaiter = null

        pinWaiter?.second?.cancel()
        pinWaiter = null
    }

    override suspend fun handleAdvertisement(
        context: Context,
        keyId: ByteArray,
        scanResult: ScanResult
    ) {
        val device = scanResult.device
        Logger2.debug("BlePairingHelper", "createBond ${device.address}")
        // A device that is already bonded needs no pairing, so the method returns without waiting.
        if (BleKeyUtils.isDeviceBonded(context, device)) {
            return//已配对
        }

        // When createBond returns false, pairing never started, so nothing is recorded and
        // ApiException 30001 is raised.
        if (!device.createBond()) {
            Logger2.error("BlePairingHelper", "createBond false")
            throw ApiException(30001, "Failed to start pairing")
        }
        synchronized(pairingDeviceAddresses) {
            // Addresses are appended without a duplicate check, and each bond result in
            // onDeviceDataReceived removes one occurrence.
            pairingDeviceAddresses.add(device.address)
        }
        Logger2.debug("BlePairingHelper", "pairingDeviceList add ${device.address} ")

        // Suspends until an advertisement from this device asks for a PIN (true) or bonding ends
        // without one (false).
        val needPin = waitPin(scanResult)

        // With false the bond has already finished or failed, so there is nothing left to wait
        // for.
        if (!needPin) {
            Logger2.debug("BlePairingHelper", "don't need setDevicePin! ")
        } else {
            setDevicePin(context, device, keyId, scanResult)
            waitBond(context, scanResult)
        }
    }


    /**
     * 是否匹配 配对设备
     */
    override fun isMatchingDevice(device: BluetoothDevice): Boolean {
        synchronized(pairingDeviceAddresses) {
            // Linear scan that returns true at the first equal address and false for an empty
            // list.
            pairingDeviceAddresses.forEach {
                Logger2.debug(
                    "BlePairingHelper",
                    "pairingDeviceList: $it except: ${device.address}"
                )
                if (it == device.address) {
                    return true
                }
            }
        }
        return false
    }

    /**
     * 配对结果回调
     *
     * @param bluetoothDevice
     * @param keyId
     * @param previousState
     * @param currentState
     */
    override fun onDeviceDataReceived(
        bluetoothDevice: BluetoothDevice,
        keyId: ByteArray,
        previousState: Int,
        currentState: Int
    ) {
        Logger2.debug(
            "BlePairingHelper", "notifyBluetoothBondStateChanged " +
                    "$bluetoothDevice $previousState, $currentState"
        )
        when {
            // On success, a pending PIN wait ends with false, the bond wait resumes and key result
            // 0 is reported.
            previousState == BluetoothDevice.BOND_BONDING && currentState == BluetoothDevice.BOND_BONDED -> {
                Logger2.debug("BlePairingHelper", "notifyBluetoothBondStateChanged  bond success")
                pinWaiter?.second?.resume(false)
                pinWaiter = null
                pairingDeviceAddresses.remove(bluetoothDevice.address)
                bondWaiter?.second?.resume(Unit)
                bondWaiter = null
                val ctx = AppUtil.getAppContext()
                DigitalKeyStatistics.KeyCompanyStatistics.reportKeyResult(ctx, keyId, 0)

            }
            // This transition counts as an unbond only while repair is waiting; without an
            // unbondWaiter it is ignored.
            unbondWaiter != null && previousState == BluetoothDevice.BOND_BONDED && currentState == BluetoothDevice.BOND_BONDING -> {
                unbondWaiter?.second?.resume(Unit)
                unbondWaiter = null
            }

            // A failed bond resumes all waiters normally, so repair and handleAdvertisement
            // return without an exception. The failure only shows in the statistics result 1.
            previousState == BluetoothDevice.BOND_BONDING && currentState == BluetoothDevice.BOND_NONE -> {
                pinWaiter?.second?.resume(false)
                pinWaiter = null
                pairingDeviceAddresses.remove(bluetoothDevice.address)
                bondWaiter?.second?.resume(Unit)
                unbondWaiter?.second?.resume(Unit) //配对失败 解绑bond
                bondWaiter = null
                unbondWaiter = null
                val ctx = AppUtil.getAppContext()
                DigitalKeyStatistics.KeyCompanyStatistics.reportKeyResult(ctx, keyId, 1)
            }

            // A bond removed outside a pairing attempt only reports result 2; no waiter is
            // touched.
            previousState == BluetoothDevice.BOND_BONDED && currentState == BluetoothDevice.BOND_NONE -> {
                val ctx = AppUtil.getAppContext()
                DigitalKeyStatistics.KeyCompanyStatistics.reportKeyResult(ctx, keyId, 2)
            }
        }
    }


    /**
     * 是否需要输入pin码
     *
     * @param bluetoothDevice
     * @param keyId
     * @param scanResult
     */
    override fun onAdvertisementReceived(
        bluetoothDevice: BluetoothDevice,
        keyId: ByteArray,
        scanResult: ScanResult
    ) {
        // Null when no PIN wait is pending, so the comparison fails and the PIN is set directly.
        // Example: an advertisement from device B while A waits for a PIN sets B's PIN here and
        // leaves A waiting.
        val device = pinWaiter?.first?.device
        if (device != bluetoothDevice) {
            val ctx = AppUtil.getAppContext()
            setDevicePin(ctx, bluetoothDevice, keyId, scanResult)
        } else {
            // The matching device's advertisement tells handleAdvertisement that a PIN is needed;
            // that method then sets the PIN itself and waits for the bond.
            pinWaiter?.second?.resume(true)
            pinWaiter = null
        }
    }

}

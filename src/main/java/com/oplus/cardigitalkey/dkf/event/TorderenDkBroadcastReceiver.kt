/*
 * Broadcast receiver for Bluetooth events that affect TORDEREN BLE keys. Bluetooth turning off
 * disconnects all connections. Bond-state changes go to updateDeviceState, and any exception from
 * that call is discarded. A pairing request for a device not already bonded is held back from
 * later receivers only when the TORDEREN manager reports the device as connected; that device is
 * then refreshed. A key-missing broadcast removes the bond by the device's MAC address.
 */
package com.oplus.cardigitalkey.dkf.event

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.oplus.cardigitalkey.torderen.ble.BleKeyUtils
import com.oplus.cardigitalkey.torderen.ble.TORDERENBleConnectorManager
import com.oplus.cardigitalkey.utils.Logger2

class TorderenDkBroadcastReceiver : BroadcastReceiver() {
    @SuppressLint("MissingPermission")
    override fun onReceive(context: Context, intent: Intent) {
        Logger2.debug(
            TAG,
            "onReceive ${intent.action}"
        )
        when (intent.action) {
            BluetoothAdapter.ACTION_STATE_CHANGED -> {
                // A missing state extra reads as 0, which does not equal STATE_OFF, so nothing is
                // disconnected.
                val state =
                    intent.getIntExtra(
                        BluetoothAdapter.EXTRA_STATE,
                        0
                    )
                Logger2.info(
                    TAG,
                    "onReceive：action: ${intent.action}, code:${state}"
                )
                // Bluetooth off drops every TORDEREN connection.
                if (state == BluetoothAdapter.STATE_OFF) {
                    TORDERENBleConnectorManager.disconnectAll()
                }
            }
            BluetoothDevice.ACTION_BOND_STATE_CHANGED -> {
                // These extras reads throw if the intent carries no extras at all.
                val device: BluetoothDevice? =
                    intent.extras!!.getParcelable(BluetoothDevice.EXTRA_DEVICE)
                val preState =
                    intent.extras!!.getInt(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE)
                val newState =
                    intent.extras!!.getInt(BluetoothDevice.EXTRA_BOND_STATE)
                Logger2.debug(TAG, "onReceive state  $newState")
                // A bond intent without a device is dropped after logging.
                if (device == null) return
                Logger2.debug(
                    TAG,
                    "processBondStateChange preStae is $preState, newState is $newState"
                )
                // BONDED-to-BONDED is not a change and is skipped before the manager is told.
                if (preState == BluetoothDevice.BOND_BONDED && newState == BluetoothDevice.BOND_BONDED) {
                    return
                }
                // runCatching discards any exception from updateDeviceState, so a failure there
                // does not escape onReceive; the result is not checked.
                runCatching{
                    TORDERENBleConnectorManager.updateDeviceState(device, preState, newState)
                }
            }
            BluetoothDevice.ACTION_PAIRING_REQUEST  ->{
                val device: BluetoothDevice? =
                    intent.extras!!.getParcelable(BluetoothDevice.EXTRA_DEVICE)
                val preState =
                    intent.extras!!.getInt(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE)
                intent.extras!!.getInt(BluetoothDevice.EXTRA_BOND_STATE)
                // Any one of three conditions ends handling before the abort: no device, a device
                // whose current bond state is BONDED, or an intent whose previous-state extra is
                // BONDED. With no device, the log prints null as the name.
                if (device == null  || device.bondState == BluetoothDevice.BOND_BONDED  || preState == BluetoothDevice.BOND_BONDED) {
                    Logger2.error(
                        TAG,
                        " bluetoothDevice ${device?.name} has bond!! "
                    )
                    return
                }
                // This takes effect only for ordered broadcasts. The request stays aborted only
                // for a device the TORDEREN manager reports as connected, and that device is
                // refreshed. Otherwise clearAbortBroadcast lets the broadcast continue to later
                // receivers.
                abortBroadcast()
                if (checkShouldAbortBroadcast(device)) {
                    // refreshDevice runs while the abort flag is still set, so later receivers do
                    // not see this request.
                    TORDERENBleConnectorManager.refreshDevice(device)
                } else {
                    Logger2.debug(TAG, "clearAbortBroadcast()")
                    clearAbortBroadcast()
                }
            }
            "android.bluetooth.device.action.KEY_MISSING" -> {
                // Without a device in the extras the key-missing broadcast is ignored; otherwise
                // its address selects the bond to remove.
                val device = intent.extras!!.getParcelable<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
                device?.let {
                    BleKeyUtils.removeBondByMac(it.address)
                }
            }
        }
    }

    /**
     * Returns true only for a device the TORDEREN manager currently reports as connected.
     */
    private fun checkShouldAbortBroadcast(device: BluetoothDevice): Boolean {
        Logger2.debug(TAG, "checkShouldAbortBroadcast: ${device.address}")
        return TORDERENBleConnectorManager.isConnectedDevice(device)
    }

    companion object {
        private const val TAG = "TorderenDkBroadcastReceiver"
    }
}

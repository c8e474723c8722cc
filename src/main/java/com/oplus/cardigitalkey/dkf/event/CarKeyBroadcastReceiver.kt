/*
 * Broadcast receiver that turns system broadcasts into calls on the UWB helper, the BLE connection
 * manager and the endpoint state machines. UWB session and device-state intents go straight to
 * UwbHelper. NFC turning off sends event 14 to the current state machine. A connectivity change
 * sends event 15 to every state machine in the map, carrying 1 or 0 for network availability. A
 * bond-state change goes to the BLE connection manager, then to the state machine matched to the
 * device as event 7. The !! on extras means an intent of these actions that arrives without extras
 * throws.
 */
package com.oplus.cardigitalkey.dkf.event

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.nfc.NfcAdapter
import com.ralvelor.uwb.UwbSessionStatusEvent
import com.oplus.cardigitalkey.dkf.ble.ccc.CarKeyBleConnectionManager
import com.oplus.cardigitalkey.dkf.manager.CarKeyEndpointManager
import com.oplus.cardigitalkey.dkf.manager.UwbHelper
import com.oplus.cardigitalkey.utils.Logger2

class CarKeyBroadcastReceiver : BroadcastReceiver() {
    @SuppressLint("MissingPermission")
    override fun onReceive(context: Context, intent: Intent) {
        Logger2.debug(
            TAG,
            "onReceive ${intent.action}"
        )
        // Actions not listed here are ignored.
        when (intent.action) {
            "uwb.intent.action.UWB_SESSION_STATE" -> UwbHelper.onSessionStatusEvent(
                intent.extras!!.getParcelable<UwbSessionStatusEvent>("SESSION_STATUS")!!
            )
            "uwb.intent.action.UWB_DEVICE_STATE" ->
                UwbHelper.reportStatus(intent.extras!!.getInt("UWB_DEVICE_STATE"))
            NfcAdapter.ACTION_ADAPTER_STATE_CHANGED -> {
                // Only STATE_OFF is acted on; other NFC adapter states are only logged.
                val state = intent.extras!!.getInt(NfcAdapter.EXTRA_ADAPTER_STATE)
                Logger2.debug(TAG, "nfc state is $state")
                if (state == NfcAdapter.STATE_OFF) {
                    CarKeyEndpointManager.getStateMachine()
                        ?.sendEvent(14)
                }
            }
            ConnectivityManager.CONNECTIVITY_ACTION -> {
                val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                // When there is no active network, nothing is sent to any state machine.
                val netInfo = cm.activeNetworkInfo ?: return
                val isAvailable = if (netInfo.isAvailable) 1 else 0
                // Iteration holds the map's monitor, so other code that locks the same map cannot
                // change it during the loop.
                synchronized(CarKeyEndpointManager.getStateMachines()) {
                    CarKeyEndpointManager.getStateMachines().values.forEach {
                        it.sendEvent(
                            15,
                            isAvailable
                        )
                    }
                }
            }
            BluetoothDevice.ACTION_BOND_STATE_CHANGED -> {
                val device: BluetoothDevice? =
                    intent.extras!!.getParcelable(BluetoothDevice.EXTRA_DEVICE)
                val preState =
                    intent.extras!!.getInt(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE)
                val newState =
                    intent.extras!!.getInt(BluetoothDevice.EXTRA_BOND_STATE)
                Logger2.debug(TAG, "onReceive state  $newState")
                // A bond intent without a device is dropped after logging.
                if (device == null) return
                processBondStateChange(device, preState, newState)
            }
        }
    }

    private fun processBondStateChange(
        device: BluetoothDevice,
        preState: Int,
        newState: Int
    ) {
        Logger2.debug(
            TAG,
            "processBondStateChange preStae is $preState, newState is $newState"
        )
        // A BONDED-to-BONDED report carries no change and is dropped before either manager is
        // told.
        if (preState == BluetoothDevice.BOND_BONDED && newState == BluetoothDevice.BOND_BONDED) {
            return
        }
        // The BLE manager is informed first. Then the state machine for that device, if one
        // exists, gets event 7 with both states and the device.
        CarKeyBleConnectionManager.getInstance().onBluetoothBondStateChanged(
            device,
            preState,
            newState
        )
        CarKeyEndpointManager.getStateMachineByDevice(device)
            ?.sendEvent(7, preState, newState, device)
    }

    companion object {
        private const val TAG = "CarKeyBroadcastReceiver"
    }
}

/*
 * Handles Bluetooth bond-state broadcasts. Every action is logged, and for
 * ACTION_BOND_STATE_CHANGED the remote device and the previous and current bond states are read
 * from the intent extras and the current state is logged under the TorderenPairingStateMachine
 * tag.
 */
package com.oplus.cardigitalkey.statemachine.torderen

import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.oplus.cardigitalkey.utils.LogUtil

/**
 * 用于监听BluetoothDevice的绑定状态的改变。
 */
class BondStateReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        LogUtil.debug("TorderenPairingStateMachine", "onReceive ${intent.action}")
        val action = intent.action
        when (action) {
            // 蓝牙配对状态改变
            BluetoothDevice.ACTION_BOND_STATE_CHANGED -> {
                // Without an extras bundle, handling ends here. This is what keeps the later
                // extras!! reads from throwing.
                if (intent.extras == null) return
                // 远程设备
                val remoteDevice = intent.extras?.getParcelable<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
                // 原先的状态
                val oldState = intent.extras!!.getInt(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE)
                // 当前状态，如：未配对，已配对（绑定）
                val nowState = intent.extras!!.getInt(BluetoothDevice.EXTRA_BOND_STATE)
                LogUtil.debug(
                    "TorderenPairingStateMachine",
                    "onReceive state  $nowState"
                )
                // 未收到设备时中断处理
                if (remoteDevice == null) {
                    return
                }
            }
        }
    }
}

/*
 * Drives a GATT client connection from link-up to ready. On connect it asks for a 265-byte MTU and
 * starts service discovery once the MTU reply arrives, or at once if the request cannot be sent.
 * It then enables notifications on the read and notify characteristics of the expected service and
 * hands the gatt to the callback. Any failure along that path reaches the callback as a failed
 * Result with an ApiException, after which the connector is told to disconnect and the gatt is
 * disconnected and closed. Notified data, write and descriptor-write results and the MTU are
 * passed on to the BleConnector.
 */
package com.oplus.cardigitalkey.torderen.ble

import android.annotation.SuppressLint
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile
import com.oplus.cardigitalkey.torderen.task.ApiException
import com.oplus.cardigitalkey.utils.ByteUtils
import com.oplus.cardigitalkey.utils.Logger2

/**
 * The callback receives success once notifications are set up, but it can still receive a failure
 * later if notified data fails in sendData, so its receiver must handle a failure after success.
 */
@SuppressLint("MissingPermission")
class BleGattCallback(
    private val connector: BleConnector,
    private val callback: (Result<BluetoothGatt>) -> Unit
) : BluetoothGattCallback() {
    companion object {

        /**
         * Invokes BluetoothGatt's non-public refresh method by reflection. Any exception, such as
         * a missing method, denied access or a non-Boolean result, is only logged, so callers
         * carry on unchanged.
         */
        fun refreshGatt(gatt: BluetoothGatt) {
            try {
                val bluetoothGattClass = Class.forName("android.bluetooth.BluetoothGatt")
                val refreshMethod = bluetoothGattClass.getDeclaredMethod("refresh")
                refreshMethod.isAccessible = true
                val result = refreshMethod.invoke(gatt) as Boolean
                Logger2.instance.debug("TORDERENBluetoothGattCallback", "refresh gatt, result: $result")
            } catch (e: Exception) {
                Logger2.instance.error("TORDERENBluetoothGattCallback", "refresh failed!")
            }
        }
    }

    /**
     * Only a refused request is handled here; if discovery starts, its outcome arrives in
     * onServicesDiscovered. A refusal fails with code 30001 and disconnect state -1.
     */
    private fun discoverServices(gatt: BluetoothGatt) {//蓝牙连接成功，发现服务
        if (!gatt.discoverServices()) {
            completeWithResult(gatt, Result.failure<BluetoothGatt>(ApiException(30001)), -1);
        }
    }

    private fun completeWithResult(
        gatt: BluetoothGatt,
        result: Result<BluetoothGatt>,
        state: Int
    ) {
        // The callback runs before the teardown, so it still sees an open gatt. On success nothing
        // else happens; on failure the gatt is closed and must not be used afterwards.
        this.callback.invoke(result)
        if (result.isFailure) {
            connector.disconnect(state)
            gatt.disconnect()
            gatt.close()
        }
    }

    override fun onCharacteristicChanged(
        gatt: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic,
        value: ByteArray
    ) {
        super.onCharacteristicChanged(gatt, characteristic, value)
        // Notifications from the read characteristic, though enabled in onServicesDiscovered, are
        // ignored here.
        if (characteristic.uuid == BleConnectionController.notifyCharacteristicUuid) {       //收到数据
            val result: Result<Unit> = runCatching {
                this.connector.sendData(value)
            }

            // Any exception from sendData tears down the whole link with state -1 rather than
            // dropping just that packet.
            result.exceptionOrNull()?.let {
                completeWithResult(
                    gatt,
                    Result.failure(ApiException(-1, "data segment parse error")),
                    -1
                )
            }
        }
    }

    override fun onCharacteristicRead(
        gatt: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic,
        value: ByteArray,
        status: Int
    ) {
        super.onCharacteristicRead(gatt, characteristic, value, status)
        Logger2.instance.debug(
            "TORDERENBluetoothGattCallback",
            "onCharacteristicRead: " + ByteUtils.toHex(value)
        )
    }

    override fun onCharacteristicWrite(
        gatt: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic,
        status: Int
    ) {
        Logger2.instance.debug("TORDERENBluetoothGattCallback", "onCharacteristicWrite: status: $status")
        super.onCharacteristicWrite(gatt, characteristic, status)
        // 133 (GATT_ERROR): refresh the gatt
        if (status == 133) {
            refreshGatt(gatt)
        }
        // The connector is told of every write result, including 133 after the refresh.
        this.connector.onCharacteristicWrite(gatt, characteristic, status)
    }

    override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
        super.onConnectionStateChange(gatt, status, newState)
        Logger2.instance.debug(
            "TORDERENBluetoothGattCallback",
            "onConnectionStateChange $status, $newState"
        )
        // A non-success status ends the connection whatever newState says. The raw status becomes
        // both the ApiException code and the disconnect state; for example, 133 refreshes the
        // gatt, then gives ApiException(133) and disconnect(133).
        if (status != BluetoothGatt.GATT_SUCCESS) {
            if (status == 133) {
                refreshGatt(gatt)
            }
            completeWithResult(gatt, Result.failure(ApiException(status)), status);
            return
        }
        when (newState) {
            // A clean disconnect closes the gatt and calls connector.disconnect() with its default
            // argument, without invoking the callback.
            BluetoothProfile.STATE_DISCONNECTED -> {
                gatt.disconnect()
                gatt.close()
                this.connector.disconnect()
            }
            BluetoothProfile.STATE_CONNECTED -> {
                // Service discovery starts from onMtuChanged, so it waits for the MTU
                // exchange to finish; if the MTU request cannot be sent, discovery starts here.
                val requestMtu = gatt.requestMtu(265)
                Logger2.instance.debug(
                    "TORDERENBluetoothGattCallback",
                    "requestMtu: " + requestMtu + " " + 265
                )
                if (!requestMtu) {
                    discoverServices(gatt)
                }
            }
        }
    }

    override fun onDescriptorWrite(
        gatt: BluetoothGatt,
        descriptor: BluetoothGattDescriptor,
        status: Int
    ) {
        Logger2.instance.debug(
            "TORDERENBluetoothGattCallback",
            "onDescriptorWrite descriptor: " + descriptor.uuid + " status: " + status + " "
        )
        super.onDescriptorWrite(gatt, descriptor, status)
        this.connector.onDescriptorWrite(gatt, descriptor, status)
    }

    override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) {
        Logger2.instance.debug(
            "TORDERENBluetoothGattCallback",
            "onMtuChanged: mtu = " + mtu + " " + status
        )
        super.onMtuChanged(gatt, mtu, status)
        // Neither step checks status, so discovery follows the MTU reply whether or not the
        // exchange succeeded.
        this.connector.emitMtu(mtu)
        discoverServices(gatt)//蓝牙连接成功，发现服务
    }

    override fun onServicesDiscovered(gatt: BluetoothGatt, state: Int) {
        Logger2.instance.debug(
            "TORDERENBluetoothGattCallback", "onServicesDiscovered status:" + state + " "
        )
        super.onServicesDiscovered(gatt, state)
        // A failed discovery and a missing service both map to code 30001, with the reported state
        // as the disconnect state.
        if (state != BluetoothGatt.GATT_SUCCESS) {
            completeWithResult(gatt, Result.failure(ApiException(30001)), state);
            return
        }
        val service = gatt.getService(BleConnectionController.serviceUuid.uuid)
        if (service == null) {
            completeWithResult(gatt, Result.failure(ApiException(30001)), state);
            return
        }
        val gattCharacteristics = service.characteristics.filter {
            it.uuid == BleConnectionController.readCharacteristicUuid || it.uuid == BleConnectionController.notifyCharacteristicUuid
        }
        // Because and does not short-circuit, setCharacteristicNotification runs on every matched
        // characteristic even after one fails. If neither characteristic exists, the list is empty
        // and success stays true.
        val success = gattCharacteristics.fold(true) { acc, characteristic ->
            acc and gatt.setCharacteristicNotification(characteristic, true)
        }
        if (success) {
            this.callback.invoke(Result.success(gatt))
        } else {
            completeWithResult(
                gatt, Result.failure(ApiException(30001, "setCharacteristicNotification failed!!")), state
            );
        }
    }
}

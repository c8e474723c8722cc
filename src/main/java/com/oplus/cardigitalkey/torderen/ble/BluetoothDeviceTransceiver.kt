/*
 * Carries framed messages between the app and one connected BLE device over a single GATT
 * connection. Outgoing messages are split into MTU-sized chunks and written one at a time. Each
 * chunk write suspends until onCharacteristicWrite reports its result. Incoming bytes arrive
 * through handleReceivedData and are parsed, then broadcast to collectors of observeMessages.
 * writeDescriptor turns on notifications, and its result comes back through onDescriptorWrite. A
 * shared mutex keeps message sending and descriptor setup from overlapping.
 */
package com.oplus.cardigitalkey.torderen.ble

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import com.oplus.cardigitalkey.dkf.adpu.tlv.toHexString
import com.oplus.cardigitalkey.torderen.task.ApiException
import com.oplus.cardigitalkey.utils.BleUtil
import com.oplus.cardigitalkey.utils.Logger2
import com.oplus.cardigitalkey.utils.readBytes
import java.nio.ByteBuffer
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.DisposableHandle
import kotlinx.coroutines.TimeoutCancellationException
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeout

@SuppressLint("MissingPermission")
internal class BluetoothDeviceTransceiver(
    private val coroutineScope: CoroutineScope,
    private val connector: BleConnector,
    private val bluetoothDevice: BluetoothDevice,
    private val bluetoothGatt: BluetoothGatt,
) : BluetoothDataChannel, DisposableHandle {

    /**
     * Holds the pending chunk write, which either writeCharacteristic or onCharacteristicWrite
     * resumes; every access to it is under lock.
     */
    private var writeCompletion: CancellableContinuation<Boolean>? = null
    /**
     * Holds the pending notification-descriptor write until onDescriptorWrite resumes it with the
     * raw GATT status.
     */
    private var descriptorCompletion: CancellableContinuation<Int>? = null
    /**
     * With no replay, collectors see only messages emitted after they subscribe. The unbounded
     * extra buffer means emit in handleReceivedData never suspends on slow collectors.
     */
    private val messages = MutableSharedFlow<BluetoothDataTransferMessage>(replay = 0, extraBufferCapacity = Int.MAX_VALUE)
    private val lock = Object()
    /**
     * Serialises sendMessage and writeDescriptor, so a descriptor write never interleaves with the
     * chunks of a message.
     */
    private val mutex = Mutex(false)

    // Splits the data into segments no larger than the connector's MTU and writes them one by one
    private suspend fun sendBytes(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, bytes: ByteArray): Boolean {
        val buffer = ByteBuffer.wrap(bytes)
        var bosResult = true
        while (buffer.hasRemaining()) {
            // The MTU is re-read for every chunk, so an MTU change mid-message affects the
            // remaining chunks. For example, 50 bytes with an MTU of 20 go out as chunks of 20, 20
            // and 10.
            val segment = buffer.remaining()
            val mtu: Int = connector.awaitMtu()
            val min: Int = minOf(segment, mtu)
            val readBytes = buffer.readBytes(min)
            // Each chunk gets 10 s to be acknowledged, and expiry throws
            // TimeoutCancellationException to the caller.
            val byteValue: Boolean = withTimeout(timeMillis = 10 * 1000) {
                writeCharacteristic(gatt, characteristic, readBytes)
            }
            // A failed chunk makes the whole result false, but the loop still sends the remaining
            // chunks.
            bosResult = bosResult and byteValue
        }
        return bosResult
    }
    private suspend fun writeCharacteristic(
        gatt: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic,
        bytes: ByteArray
    ) = suspendCancellableCoroutine<Boolean> { cont ->
        synchronized(lock) {
            // Any earlier write still waiting is cancelled, so only one continuation is ever
            // pending.
            writeCompletion?.cancel()
            Logger2.debug(TAG, "writeCharacteristic ${bytes.toHexString()}")
            writeCompletion = cont
            var result: Int = -1
            // Starts the write up to 5 times. There is a 100 ms pause after each failed attempt,
            // including the last, and no pause after a success.
            for (index in 0 until 5) {

                result = gatt.writeCharacteristic(
                    characteristic,
                    bytes,
                    BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
                )
                if (result == BluetoothGatt.GATT_SUCCESS) {
                    break
                } else {
                    Logger2.debug(TAG, "writeCharacteristic result: $result" + " retry times: $index" + " ")
                }
                try {
                    // 睡眠100毫秒
                    Thread.sleep(100)
                } catch (e: InterruptedException) {
                    Logger2.error(TAG, "InterruptedException", e)
                }
            }
            // If no attempt started, the caller gets false at once. Otherwise the continuation
            // stays pending until onCharacteristicWrite arrives or the timeout in sendBytes fires.
            if (result != BluetoothGatt.GATT_SUCCESS) {
                Logger2.error(TAG, "writeCharacteristic result: ${result}")
                cont.resume(false)
                writeCompletion = null
            } else {
                Logger2.debug(TAG, "waitSendDataComplete")
            }
        }
    }

    private fun enableNotifications(gatt: BluetoothGatt): Boolean {
        Logger2.debug(TAG, "writeDescriptor")
        // Returns false when the service, the notify characteristic or its client configuration
        // descriptor is missing.
        val service = gatt.getService(BleConnectionController.serviceUuid.uuid) ?: return false
        val characteristicList: List<BluetoothGattCharacteristic> =
            service.getCharacteristics().filter { it.uuid == BleConnectionController.readCharacteristicUuid ||
                it.uuid == BleConnectionController.notifyCharacteristicUuid }
        val c = service
            .getCharacteristic(BleConnectionController.notifyCharacteristicUuid) ?: return false
        // Local notification delivery is switched on for both the read and notify characteristics.
        // Only the notify characteristic's descriptor is written to the device.
        characteristicList.forEach {
            gatt.setCharacteristicNotification(it, true)
        }

        c.getDescriptor(BleUtil.getClientConfigDescriptorUuid())?.value =
            BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
        c.getDescriptor(BleUtil.getClientConfigDescriptorUuid())?.let {

            val result = gatt.writeDescriptor(
                it,
                BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
            )
            Logger2.debug(TAG, "writeDescriptor $result")
            // True only means the write was started. The device's actual answer arrives later
            // through onDescriptorWrite.
            return result == BluetoothGatt.GATT_SUCCESS
        } ?: return false
    }
    fun onCharacteristicWrite(
        gatt: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic,
        status: Int
    ) {
        Logger2.debug(TAG, "onCharacteristicWrite ${characteristic.uuid} $status")
        // Callbacks from any other GATT connection are ignored, so they cannot complete this
        // transceiver's pending write.
        if (gatt != this.bluetoothGatt) {
            Logger2.debug(TAG, "gatt != this.gatt ")
            return
        }
        synchronized(lock) {
            writeCompletion?.resume((status == BluetoothGatt.GATT_SUCCESS))
            writeCompletion = null
        }
    }

    fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
        // Only client configuration descriptor writes for this transceiver's device complete the
        // pending descriptor request.
        if (gatt.device == device && descriptor.uuid == BleUtil.getClientConfigDescriptorUuid()) {
            descriptorCompletion?.resume(status)
            descriptorCompletion = null
        }
    }

    override val device: BluetoothDevice
        get() = bluetoothDevice

    suspend fun handleReceivedData(data: ByteArray) {
        // Unparseable data is logged and dropped.
        val msg = BluetoothDataTransferMessage.parse(data)
        if (msg == null) {
            Logger2.debug(TAG, "data is wrong!!")
            return
        }
        Logger2.debug(TAG, "emit: $msg")
        // Messages are dropped while the connector reports a link state of 0 (idle).
        if (connector.getLinkState() == 0)
        {
            Logger2.debug(TAG, "not connected,ignore ")
            return
        }
        messages.emit(msg)
    }
    suspend fun writeDescriptor() {
        mutex.withLock {
            // Suspends until onDescriptorWrite supplies the status. If enableNotifications cannot
            // start the write, the continuation fails immediately with ApiException 30001.
            val result = suspendCancellableCoroutine<Int> { cont ->
                this.descriptorCompletion = cont
                if (!enableNotifications(bluetoothGatt)) {
                    this.descriptorCompletion = null
                    cont.resumeWithException(ApiException(30001, "write descriptor failed"))
                }
            }
            if (result != BluetoothGatt.GATT_SUCCESS) {
                Logger2.error(TAG, "writeDescriptor failed, status = $result")
                // Status 5 also removes the stored bond, and status 133 also starts service
                // discovery again. Both still end in ApiException 30001.
                if (result == 5) {
                    // Insufficient authentication: drop the stored bond for this device
                    BleKeyUtils.removeBondByMac(connector.getBluetoothDevice()?.address)
                }
                if (result == 133) {
                    bluetoothGatt.discoverServices()
                }
                throw ApiException(30001, "write descriptor failed, status = $result")
            }
        }
    }

    override fun dispose() {
        // Disconnects first and then closes the GATT handle, after which it cannot be reused.
        bluetoothGatt.disconnect()
        bluetoothGatt.close()
    }

    override fun observeMessages(vararg types: Int): Flow<BluetoothDataTransferMessage> {
        // Passing no types returns every message. Otherwise only messages whose type is listed are
        // passed through.
        return messages.filter { message ->
            types.isEmpty() ||
                    types.contains(message.type)
        }
    }

    override suspend fun sendMessage(msg: BluetoothDataTransferMessage): Boolean {
        return mutex.withLock {
            val result = runCatching {
                val service = bluetoothGatt.getService(BleConnectionController.serviceUuid.uuid)
                val characteristic =
                    service?.characteristics?.firstOrNull { it.uuid == BleConnectionController.readCharacteristicUuid }
                characteristic?.let {
                    sendBytes(
                        bluetoothGatt,
                        characteristic,
                        msg.toByteArray()

                    )
                } ?: false
            }
            result.onSuccess {
                Logger2.debug(TAG, "sendMessage $it $msg")
            }
            // Any exception other than cancellation of the caller, including a segment timeout,
            // drops the connection and makes the result false.
            result.onFailure {
                if (it is CancellationException && it !is TimeoutCancellationException) throw it
                connector.disconnect()
                Logger2.error(TAG, "sendMessage onFailure ${it.message}")
            }
            // Returns false after any non-cancellation failure; otherwise it returns the combined
            // chunk result from sendBytes.
            result.getOrDefault(false)
        }
    }

    companion object {
        private const val TAG = "BluetoothDeviceTransceiver"
    }
}

/*
 * Manages one BLE link to a car key device. A GATT connection is used only to read a PSM
 * characteristic, and an L2CAP socket is then opened on that PSM. The path runs connect, then the
 * GATT callbacks (connection state, service discovery, characteristic read), then connectSocket,
 * which starts the run() poll that reads framed messages and hands them to the configured message
 * receiver. The connected and ready flags, the socket, source and poll future, and the extras map
 * are shared state. Lifecycle notifications and writes go through runOnLooper onto the handler's
 * thread, and disconnect is the one teardown path that resets this state.
 */
package com.oplus.cardigitalkey.dkf.ble.ccc

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothProfile
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.jalrovik.utils.AppUtil
import com.oplus.cardigitalkey.dkf.adpu.tlv.toHexString
import com.oplus.cardigitalkey.dkf.ble.ccc.connect.disconnect
import com.oplus.cardigitalkey.dkf.test.ILogRecordHelper
import com.oplus.cardigitalkey.dkf.test.TestDigitalKeyApiManager
import com.oplus.cardigitalkey.statemachine.ccc.CarKeyRkeStateMachine
import com.oplus.cardigitalkey.utils.BleUtil
import com.oplus.cardigitalkey.utils.Logger2
import com.oplus.cardigitalkey.utils.PermissionUtil
import message.CarKeyMessageFormat
import okio.BufferedSource
import okio.buffer
import okio.source
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.reflect.KClass
import kotlin.reflect.cast

/**
 * Instances come only from create. The class is a Runnable because run() is the poll task that
 * connectSocket schedules on the executor.
 */
class CarKeyBleConnection private constructor(
    private val device: BluetoothDevice,
    private val irk: ByteArray,
    private val handler: Handler,
    private val executor: ScheduledExecutorService,
    private val configuration: CarKeyBleConfiguration
) : Runnable {
    companion object {
        private const val TAG = "CarKeyBleConnection"

        /**
         * 创建车钥匙 BLE 连接实例
         */
        fun create(
            bluetoothDevice: BluetoothDevice,
            irk: ByteArray,
            handler: Handler,
            scheduledExecutorService: ScheduledExecutorService,
            carKeyBleConnectionConfiguration: CarKeyBleConfiguration
        ): CarKeyBleConnection {
            return CarKeyBleConnection(
                bluetoothDevice,
                irk,
                handler,
                scheduledExecutorService,
                carKeyBleConnectionConfiguration
            )
        }
    }

    /**
     * 获取底层蓝牙设备对象
     */
    fun getDevice(): BluetoothDevice {
        return device
    }

    /**
     * 连接是否绑定（是否已建立配对/绑定关系）
     */
    val isBonded: Boolean
        get() {
            val context = AppUtil.getAppContext()
            // Evaluated on every read, with no caching, so the secure or insecure channel choice
            // in connectSocket reflects the bond state at that moment.
            return BleKt.isBondedBluetoothDevice(context, irk, device.address)
        }

    /**
     * 获取当前连接关联的配置 Key
     *
     * @see com.oplus.cardigitalkey.dkf.ble.ccc.CarKeyBleConfiguration.digitalKeyId
     */
    fun getConfigKey(): String {
        return configuration.digitalKeyId
    }

    /**
     * Assigned only in connectSocket and set back to null in disconnect.
     */
    private var socket: BluetoothSocket? = null
    private var source: BufferedSource? = null
    private var pollFuture: ScheduledFuture<*>? = null
    /**
     * Set to true by the compareAndSet in connectSocket and reset to false by disconnect. It stops
     * a second socket from being opened and stops teardown from running twice.
     */
    private val connected = AtomicBoolean(false)
    /**
     * Becomes true on the first setReady call and is cleared again in disconnect.
     */
    private val ready = AtomicBoolean(false)
    /**
     * Cleared in disconnect, so extras last for one connection only.
     */
    private val extras = ConcurrentHashMap<String, Any>()

    init {
        // If the constructor runs on another thread, attach is posted and happens after create has
        // returned.
        runOnLooper {
            configuration.attach(this)
        }
    }

    /**
     * 连接是否可用（已连接且已就绪）
     */
    fun isReady(): Boolean {
        return connected.get() && ready.get()
    }

    /**
     * Each run reads one whole frame: a 1-byte message header, a 1-byte payload header, a 2-byte
     * big-endian length, then that many data bytes. The reads block until the full frame arrives.
     * A fixed-rate task never overlaps with itself, so a slow read only delays the next poll.
     */
    override fun run() {
        if (!connected.get()) return

        val socket = socket
        val bufferedSource = source
        Logger2.debug(TAG, "bluetoothSocket connected = ${socket?.isConnected}")
        if (socket?.isConnected == true && bufferedSource != null) {
            try {
                val messageHeader = bufferedSource.readByte()
                val payloadHeader = bufferedSource.readByte()
                val length = bufferedSource.readShort()
                // readShort is signed, so the mask restores the unsigned length. For example,
                // bytes 0x80 0x01 read as -32767 and become 32769.
                val data = bufferedSource.readByteArray((length.toInt() and 0xFFFF).toLong())
                val messageFormat = CarKeyMessageFormat.Builder()
                    .messageHeader(messageHeader)
                    .payloadHeader(payloadHeader)
                    .length(length)
                    .data(data)
                    .build()
                postReceived(messageFormat)
            } catch (e: Exception) {
                TestDigitalKeyApiManager.getInstance().recordLog(TAG, "run error ${e.message}", ILogRecordHelper.RecordLevel.ERROR)
                Logger2.error(TAG, "bluetooth: isBluetoothEnabled = ${BleKt.isBluetoothEnabled(AppUtil.getAppContext())}")
                Logger2.error(TAG, "bluetooth: $device isConnected = ${socket.isConnected}, $connected, bonded = ${this.isBonded}")
                Logger2.error(TAG, "error:${e.message}", e)
                // Any read failure tears the connection down, and that teardown also cancels this
                // poll.
                disconnect()
            }
        } else {
            Logger2.debug(TAG, "bluetoothSocketSource:$bufferedSource,${socket?.isConnected}")
            // This also fires after a teardown from elsewhere. In that case connected is already
            // false and disconnect does nothing.
            disconnect()
        }
    }

    /**
     * post bond state change
     */
    fun postBondStateChanged(oldState: Int, newState: Int) {
        runOnLooper {
            configuration.connectionLifecycleOwner.notifyParametersChanged(oldState, newState)
        }
    }

    /**
     * 将连接标记为已就绪并派发回调
     *
     * @see CarKeyBleConfiguration
     */
    fun setReady(value: Boolean) {
        // Only the first call made while ready is false sends a notification, and the given value
        // is passed on as it is. Later calls are ignored until disconnect clears ready.
        if (ready.compareAndSet(false, true)) {
            runOnLooper {
                configuration.connectionLifecycleOwner.notifyReadyChanged(value)
            }
        }
    }

    /**
     * 在连接所属线程派发 onConnected
     */
    private fun dispatchConnected() {
        runOnLooper {
            configuration.connectionLifecycleOwner.notifyConnected()
        }
    }

    /**
     * 在连接所属线程派发 onDisconnected
     */
    private fun dispatchDisconnected() {
        runOnLooper {
            configuration.connectionLifecycleOwner.notifyDisconnected()
        }
    }

    fun getLooper(): Looper {
        return handler.looper
    }

    /**
     * 在连接所属线程执行任务（必要时切换到对应 Looper）
     */
    fun runOnLooper(task: Runnable) {
        // On the looper thread the task runs at once, before this call returns. From any other
        // thread it is queued, so it runs after work already posted to the handler.
        if (Thread.currentThread() == handler.looper.thread) task.run() else handler.post(task)
    }

    /**
     * 调度延时任务
     */
    fun scheduleTask(delayMillis: Long, task: Runnable): ScheduledFuture<*> {
        // The task runs on the executor's thread, not on the looper, so any lifecycle work inside
        // it must go through runOnLooper.
        return executor.schedule(task, delayMillis, TimeUnit.MILLISECONDS)
    }

    /**
     * 取出并移除指定额外数据
     */
    fun removeExtra(key: String): Any? {
        return extras.remove(key)
    }
    fun putExtra(key: String, value: Any) {
        extras.put(key, value)
    }

    /**
     * Returns null both when the key is missing and when the stored value has another type. For
     * example, an Int stored under a key and requested as String gives null.
     */
    fun <T : Any> getExtra(key: String, type: KClass<T>): T? {
        val extra = extras[key] ?: return null
        return if (type.isInstance(extra)) type.cast(extra)
        else null
    }
    /**
     * 发送 RKE 状态请求
     *
     * @see CarKeyRkeStateMachine.RkeRequest
     */
    fun sendRkeRequest(rkeRequest: CarKeyRkeStateMachine.RkeRequest) {
        Logger2.debug(TAG, "rkeRequest:$rkeRequest")

        // When no connection callback is configured, the request is answered at once with -1.
        configuration.connectionCallback?.onRkeStateChanged(this, rkeRequest) ?: run {
            rkeRequest.callback.invoke(-1)
        }
    }

    /**
     * 发送 CarKey 消息报文
     *
     * @see CarKeyMessageFormat
     */
    fun sendMessage(carKeyMessageFormat: CarKeyMessageFormat) {
        val data = CarKeyMessageFormat.classToByteArray(carKeyMessageFormat)
        sendBytes(data)
    }

    fun sendBytes(data: ByteArray) {
        Logger2.debug(TAG, "sendData: connected = ${connected.get()}")
        // Data is dropped without error while not connected. The write itself happens on the
        // looper thread, and a write failure disconnects.
        if (connected.get()) {
            runOnLooper {
                try {
                    Logger2.debug(TAG, "sendData: ${data.toHexString()}")
                    socket?.outputStream?.write(data)
                } catch (e: Exception) {
                    Logger2.error(TAG, "sendData error", e)
                    TestDigitalKeyApiManager.getInstance().recordLog(TAG, "sendData error ${e.message}", ILogRecordHelper.RecordLevel.ERROR)
                    disconnect()
                }
            }
        }
    }

    /**
     * Opens the L2CAP socket on the PSM read over GATT. It reports failure code 6 when there is no
     * pairing helper or a connection already exists, and code 11 when any step throws.
     */
    private fun connectSocket(psm: Int, connectionGattCallback: CarKeyBleConnectCallback) {
        runOnLooper {
            try {
                Logger2.debug(TAG, "createL2capBluetoothSocket: psm = $psm ${device} ${connected.get()} ${this.isBonded}")
                val helper = configuration.pairingHelper
                if (helper != null && connected.compareAndSet(false, true)) {
                    Logger2.debug(TAG, "connect: connected = ${connected.get()}")
                    // A bonded device gets an encrypted channel, and an unbonded one gets an
                    // insecure channel.
                    val socket = if (isBonded) {
                        Logger2.debug(TAG, "createL2capChannel ${psm}")
                        device.createL2capChannel(psm)
                    } else {
                        Logger2.debug(TAG, "createInsecureL2capChannel ${psm}")
                        device.createInsecureL2capChannel(psm)
                    }
                    // The socket is stored before the blocking connect, so the disconnect in the
                    // catch block can close it if connect fails.
                    this.socket = socket
                    socket.connect()
                    this.source = socket.inputStream.source().buffer()
                    helper.startPairing(this, connectionGattCallback)
                    // Polling starts right away and repeats every 30 ms. It must start after the
                    // source is created, because run() disconnects when source is null.
                    pollFuture = executor.scheduleAtFixedRate(this, 0, 30, TimeUnit.MILLISECONDS)
                    dispatchConnected()
                } else {
                    connectionGattCallback.onFailure(6)
                }
            } catch (e: Exception) {
                TestDigitalKeyApiManager.getInstance().recordLog(TAG, "createL2capBluetoothSocket error ${e.message}", ILogRecordHelper.RecordLevel.ERROR)
                // connected was already set to true here, so this disconnect performs the full
                // teardown and dispatches onDisconnected.
                connectionGattCallback.onFailure(11)
                disconnect()
                Logger2.debug(TAG, "onFailure", e)
            }
        }
    }

    /**
     * 建立到设备的连接
     *
     * @param context 上下文
     * @see connectGatt
     */
    fun connect(context: Context, connectionGattCallback: CarKeyBleConnectCallback) {
        runOnLooper {
            // Any earlier connection is torn down first. On the looper thread that teardown runs
            // inline before the socket check below.
            disconnect()
            Logger2.debug(TAG, "connect getAddressType = ${getAddressType(device)}, type = ${device.type} , address = ${device.address}")
            // If a socket is still open, pairing restarts on it, with code 5 when there is no
            // helper. Otherwise a new GATT lookup of the PSM begins.
            if (socket?.isConnected == true) {
                val helper = configuration.pairingHelper
                if (helper != null) helper.startPairing(this, connectionGattCallback)
                else connectionGattCallback.onFailure(5)
            } else {
                // autoConnect is false, so this makes a direct LE connection attempt. Its outcome
                // arrives in CarKeyBleConnectionGattCallback.
                device.connectGatt(
                    context, false,
                    CarKeyBleConnectionGattCallback(connectionGattCallback),
                    BluetoothDevice.TRANSPORT_LE
                )
            }
        }
    }

    /**
     * 断开连接并清理资源
     *
     * @see onDisconnected
     */
    fun disconnect() {
        Logger2.debug(TAG, "disconnect: connected = ${connected.get()}")
        // Only the caller that flips connected from true to false runs the cleanup, so concurrent
        // or repeated calls do nothing.
        if (connected.compareAndSet(true, false)) {
            runOnLooper {
                // Because this runs inline on the looper thread, onDisconnected is dispatched
                // before the socket is closed.
                dispatchDisconnected()
                socket?.close()
                socket?.inputStream?.close()
                socket?.outputStream?.close()
                // cancel(false) does not interrupt a poll that is already running. That read then
                // fails on the closed stream, and its disconnect call does nothing.
                pollFuture?.cancel(false)
                ready.set(false)
                socket = null
                pollFuture = null
                source = null
                extras.clear()
            }
        }
    }

    private fun postReceived(carKeyMessageFormat: CarKeyMessageFormat) {
        runOnLooper {
            val messageHeader = carKeyMessageFormat.messageHeader
            val payloadHeader = carKeyMessageFormat.payloadHeader
            val length = carKeyMessageFormat.length
            val data = carKeyMessageFormat.data
            Logger2.debug(
                TAG, "handleReceivedData: messageHeader = $messageHeader, " +
                        "payloadHeader = $payloadHeader, data($length) = ${data.toHexString()}"
            )
            // A new logging callback is made for each frame, and it only logs the receiver's
            // outcome.
            dispatchMessage(carKeyMessageFormat, LoggingMessageCallback())
        }
    }

    private fun dispatchMessage(messageFormat: CarKeyMessageFormat, callback: MessageReceiverCallback) {
        configuration.messageReceiver.process(this, messageFormat, callback)
    }

    internal fun notifyKeyMessage(status: Int, carKeyMessageFormat: CarKeyMessageFormat) {
        // Does nothing when no connection callback is set.
        configuration.connectionCallback?.onKeyMessage(status, carKeyMessageFormat)
    }

    private fun getAddressType(device: BluetoothDevice?): Int {
        // Reads the hidden address type by reflection. The value is only logged in connect.
        val method = BluetoothDevice::class.java.getDeclaredMethod("getAddressType")
        method.isAccessible = true
        return method.invoke(device) as Int
    }

    /**
     * The completed flag means each GATT attempt gives at most one outcome, failure or success,
     * and the first one wins. After success, further results come from connectSocket.
     */
    private inner class CarKeyBleConnectionGattCallback(private val connectionGattCallback: CarKeyBleConnectCallback) : BluetoothGattCallback() {
        private val completed = AtomicBoolean(false)

        /**
         * Without Bluetooth permission, the block is skipped and code 12 is reported.
         */
        private fun runIfPermitted(block: () -> Unit) {
            val appContext = AppUtil.getAppContext()
            if (PermissionUtil.hasBluetoothPermissions(appContext)) {
                block.invoke()
            } else {
                fail(12)
            }
        }

        private fun fail(failCode: Int) {
            if (completed.compareAndSet(false, true)) {
                connectionGattCallback.onFailure(failCode)
                TestDigitalKeyApiManager.getInstance().recordLog("CarKeyBleConnection", "onFailure $failCode", ILogRecordHelper.RecordLevel.ERROR)
            }
        }

        private fun succeed(psm: Int) {
            if (completed.compareAndSet(false, true)) {
                runIfPermitted {
                    connectSocket(psm, connectionGattCallback)
                }
            }
        }

        override fun onCharacteristicRead(
            gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic,
            value: ByteArray, status: Int
        ) {
            super.onCharacteristicRead(gatt, characteristic, value, status)
            runIfPermitted {
                Logger2.debug(
                    TAG, "onCharacteristicRead: gatt = ${gatt.device}, " +
                            "uuid = ${characteristic.uuid} ${value.toHexString()} $status"
                )
                // Any read that does not succeed reports code 7 and closes the GATT link.
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    fail(7)
                    gatt.disconnect()
                    gatt.close()
                    return@runIfPermitted
                }
                // Reads of other characteristics are ignored and leave the GATT link open.
                if (characteristic.uuid == BleUtil.getPsmCharacteristicUuid()) {
                    // A UINT16 read at offset 0 is little-endian. After the swap, a raw value of
                    // 0x0081 (129) becomes 0x8100 (33024).
                    val tmpPsm = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0)
                    // swap the two bytes of the 16-bit value
                    val psm = (tmpPsm and 0xFF shl 8) or (tmpPsm and 0xFF00 shr 8)
                    Logger2.debug(TAG, "tmpPsm:$tmpPsm,psm:$psm")
                    // The swapped value lies between 0 and 65535, so only a zero PSM is rejected.
                    if (psm > 0) {
                        succeed(psm)
                    } else {
                        fail(7)
                    }
                    // The GATT link is closed whatever the result. The L2CAP socket opened by
                    // succeed does not depend on it.
                    gatt.disconnect()
                    gatt.close()
                }
            }
        }

        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            super.onConnectionStateChange(gatt, status, newState)
            runIfPermitted {
                Logger2.debug(TAG, "onConnectionStateChange ${gatt.device} $status $newState")
                // A failed status reports code 6. A clean disconnect only closes the link and
                // reports no outcome.
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    if (newState == BluetoothProfile.STATE_CONNECTED) {
                        gatt.discoverServices()
                    } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                        gatt.close()
                    }
                } else {
                    fail(6)
                }
            }
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            super.onServicesDiscovered(gatt, status)
            runIfPermitted {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    // The lookup needs both the PSM service and its characteristic. If either is
                    // missing, code 7 is reported and the link is closed. The read result comes in
                    // onCharacteristicRead, and the boolean returned here is only logged.
                    gatt.services.firstOrNull { it.uuid == BleUtil.getPsmService().uuid }
                        ?.getCharacteristic(BleUtil.getPsmCharacteristicUuid())?.let {
                            val read = gatt.readCharacteristic(it)
                            Logger2.debug(TAG, "onServicesDiscovered: read $read")
                        } ?: run {
                        fail(7)
                        gatt.disconnect()
                        gatt.close()
                    }
                } else {
                    fail(7)
                    gatt.disconnect()
                    gatt.close()
                }
            }
        }
    }

    /**
     * Used by postReceived for every incoming frame. It only logs success or the error code and
     * does not act on either.
     */
    class LoggingMessageCallback : MessageReceiverCallback {
        override fun onMessageError(carKeyBleConnection: CarKeyBleConnection, carKeyMessageFormat: CarKeyMessageFormat, errorCode: Int) {
            Logger2.debug(TAG, "handleReceivedData: onError $errorCode")
        }

        override fun onMessageReceived(
            carKeyBleConnection: CarKeyBleConnection,
            keyBleMessageHandler: MessageInterceptor, carKeyMessageFormat: CarKeyMessageFormat
        ) {
            Logger2.debug(TAG, "handleReceivedData: onSuccess ${keyBleMessageHandler.javaClass.canonicalName}")
        }
    }
}

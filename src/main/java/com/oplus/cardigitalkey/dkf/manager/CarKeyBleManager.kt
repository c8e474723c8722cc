package com.oplus.cardigitalkey.dkf.manager

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Context
import ble.CarKeyBleConnection
import ble.CarKeyBleGattCallback
import ble.OobDataInvocationHandler
import com.oplus.cardigitalkey.dkf.activity.QueueHelper
import com.oplus.cardigitalkey.dkf.ble.ccc.CarKeyBleOobPairingPlugin
import com.oplus.cardigitalkey.dkf.ble.ccc.CompletionCallback
import com.oplus.cardigitalkey.dkf.ble.ccc.ResultCallback
import com.oplus.cardigitalkey.dkf.callback.CarKeyCallback
import com.oplus.cardigitalkey.statemachine.ccc.CarKeyStateMachine
import com.oplus.cardigitalkey.utils.BleUtil
import com.oplus.cardigitalkey.utils.ByteUtils
import com.oplus.cardigitalkey.utils.LogUtil
import java.lang.reflect.Constructor
import java.lang.reflect.Method
import java.lang.reflect.Proxy
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.job
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeout

@SuppressLint("MissingPermission")
class CarKeyBleManager private constructor(appContext: Context?) {

    /**
     *  构造函数
     */
    init {
        // State lives in the companion object, so the context and adapter are shared by every
        // caller and set once, when the instance is first created.
        Companion.appContext = appContext
        val bluetoothManager =
            appContext?.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        bluetoothAdapter = bluetoothManager.adapter
        LogUtil.debug(TAG, "constructor complete")
    }

    companion object {
        private const val TAG = "CarKeyBleManager"

        @SuppressLint("StaticFieldLeak")
        private var instance: CarKeyBleManager? = null

        @SuppressLint("StaticFieldLeak")
        private var appContext: Context? = null

        private var gattCallback: CarKeyBleGattCallback? = null
        private var connecting = false
        private var bluetoothAdapter: BluetoothAdapter? = null
        private val connectionList = mutableListOf<CarKeyBleConnection>()

        /**
         *  发送数据
         */
        fun sendData(device: BluetoothDevice?, data: ByteArray?) {
            if (device == null || data == null) {
                LogUtil.error(TAG, "sendData data is null")
                return
            }
            LogUtil.debug(TAG, "sendData" + ByteUtils.toHex(data))
            // The data goes to the first connection for this device. If there is none, it is
            // silently dropped.
            connectionList.firstOrNull { it.device == device }?.write(data)
        }

        /**
         *  记录已建立的连接
         */
        fun onSocketConnected(connection: CarKeyBleConnection?) {
            if (connection == null) return
            // A connection with a null socket throws here. A socket that is not connected, or a
            // connection already in the list, is ignored.
            connection.socket!!.let {
                if (!it.isConnected) return
                if (connectionList.contains(connection)) return
                connectionList.add(connection)
                // 从EndpointManager获取设备信息，然后传给Registry
                synchronized(CarKeyEndpointManager.endpoints) {
                    for (value in CarKeyEndpointManager.endpoints.values) {
                        val bleAddress =
                            value.deviceConfiguration.wirelessCapConfiguration.mWccConfiguration.mBleAddress
                        if (bleAddress != null && bleAddress == connection.remoteDevice.address &&
                            value.status == "STATUS_ACTIVE"
                        ) {
                            CarKeyEndpointRegistry.register(value)
                            break
                        }
                    }
                }
            }
        }
        fun clearConnections() {
            connectionList.clear()
        }

        fun connect(device: BluetoothDevice?, mCarKeyCallback: CarKeyCallback?) {
            if (device == null) return
            // Only one GATT connect may be in flight. Calls made while the flag is set are
            // dropped.
            if (isConnecting()) {
                return
            }
            // For a device that already has a connection, no GATT connect is made and the flag is
            // left unchanged.
            if (!connectionList.any { it.device == device }) {
                LogUtil.debug(TAG, "connect")
                gattCallback = CarKeyBleGattCallback(device, mCarKeyCallback)
                try {
                    device.connectGatt(appContext, false, gattCallback, BluetoothDevice.TRANSPORT_LE)
                } catch (e: SecurityException) {
                    LogUtil.error(TAG, "call connectGatt occurs SecurityException ${e.message}")
                }
                // The flag is set even if connectGatt threw SecurityException.
                // startConnectionThread clears it.
                setConnecting(true)
            }
        }

        fun createBond(
            device: BluetoothDevice, oobData: CarKeyBleOobPairingPlugin.OobData,
            bondOutOfBandCallback: CompletionCallback
        ) {
            createOobBond(device, oobData, bondOutOfBandCallback)
        }

        fun startConnectionThread(device: BluetoothDevice?, channel: Int) {
            if (device == null) return
            // The new connection is not added to connectionList here. onSocketConnected adds it.
            val connection = CarKeyBleConnection(device, channel)
            connection.start()
            setConnecting(false)
        }

        fun isDeviceConnected(device: BluetoothDevice): Boolean {
            return connectionList.any { it.device == device }
        }

        fun disconnect(device: BluetoothDevice?): Boolean {
            if (device == null) return false
            // Returning right after remove ends the forEach before it can advance on the modified
            // list. Only the first matching connection is cancelled.
            synchronized(connectionList) {
                connectionList.forEach {
                    if (it.device == device) {
                        it.cancel()
                        connectionList.remove(it)
                        return true
                    }
                }
            }
            return false
        }

        fun stopConnection(device: BluetoothDevice?) {
            if (device == null) return
            // The explicit iterator lets matching entries be removed during the loop. Entries are
            // matched on remoteDevice, not device.
            val iterator = connectionList.iterator()
            while (iterator.hasNext()) {
                val connection = iterator.next()
                if (connection.remoteDevice == device) {
                    // The thread is interrupted under the shared lock. If it is not finished yet,
                    // the code waits 50 ms before joining it under the same lock.
                    synchronized(CarKeyBleConnection.lock) {
                        connection.interrupt()
                    }
                    if (!connection.isFinished) {
                        try {
                            Thread.sleep(50)
                        } catch (e: Exception) {
                            LogUtil.warn(TAG, "Thread sleep", e)
                        }
                    }
                    synchronized(CarKeyBleConnection.lock) {
                        connection.join()
                    }
                    iterator.remove()
                }
            }
            // The endpoint is unregistered even when no connection matched.
            CarKeyEndpointRegistry.unregister(device)
        }

        /**
         * Forward the OOB pairing data to the device's state machine
         */
        fun sendOobPairingData(device: BluetoothDevice?, data: ByteArray) {
            if (device == null) return
            val stateMachine = CarKeyEndpointManager.getStateMachine(device)
            if (stateMachine != null) {
                // Pairing type 0 drops the OOB data. Every other type forwards it to the state
                // machine.
                if (stateMachine.endpoint.mPairingType == 0) {
                    return
                } else {
                    stateMachine.dispatch(5, data)
                }
            }
        }

        /**
         * Report the pairing status to the device's state machine
         */
        fun handlePairing(device: BluetoothDevice, status: Int): Boolean {
            val stateMachine: CarKeyStateMachine = CarKeyEndpointManager.getStateMachine(device)
                ?: return false
            val pairingType = stateMachine.endpoint.mPairingType
            // Only pairing type 2 dispatches the status. Other types disconnect and return false.
            // If there is no state machine, false is returned without disconnecting.
            if (pairingType != 2) {
                /*
                 * Other pairing types are not handled here, disconnect from the device
                 */
                disconnect(device)
                return false
            }
            stateMachine.dispatchWithArgs(4, status, 0, device)
            return true
        }

        @SuppressLint("PrivateApi")
        private fun createOobBond(
            device: BluetoothDevice,
            oobData: CarKeyBleOobPairingPlugin.OobData, callback: CompletionCallback
        ) {
            // Only the field sizes are logged, never the OOB values themselves.
            LogUtil.debug(
                TAG,
                "createBond: (${oobData.hash.size}) (${oobData.confirmation.size}) (${oobData.random.size})"
            )
            try {

                val oplusBluetoothDeviceClass: Class<*> =
                    Class.forName("android.bluetooth.OplusBluetoothDevice")
                val constructor: Constructor<*> =
                    oplusBluetoothDeviceClass.getConstructor(BluetoothDevice::class.java)
                val oplusBluetoothDevice: Any = constructor.newInstance(device)

                val oplusOobDataClass: Class<*> =
                    Class.forName("android.bluetooth.OplusBluetoothOobData")
                val oplusOobData: Any? = oplusOobDataClass.getConstructor().newInstance()

                val setLeBluetoothDeviceAddressMethod: Method =
                    oplusOobDataClass.getDeclaredMethod(
                        "setLeBluetoothDeviceAddress", ByteArray::class.java
                    )
                val setLeSecureConnectionsConfirmationMethod: Method =
                    oplusOobDataClass.getDeclaredMethod(
                        "setLeSecureConnectionsConfirmation", ByteArray::class.java
                    )
                val setLeSecureConnectionsRandomMethod = oplusOobDataClass.getDeclaredMethod(
                    "setLeSecureConnectionsRandom", ByteArray::class.java
                )
                val setSecurityManagerTkMethod =
                    oplusOobDataClass.getDeclaredMethod("setSecurityManagerTk", ByteArray::class.java)
                setLeBluetoothDeviceAddressMethod.invoke(
                    oplusOobData,
                    BleUtil.getAddressBytes(device) + 0x01.toByte()
                )
                setLeSecureConnectionsConfirmationMethod.invoke(
                    oplusOobData,
                    oobData.confirmation
                )
                setLeSecureConnectionsRandomMethod.invoke(oplusOobData, oobData.random)
                setSecurityManagerTkMethod.invoke(oplusOobData, oobData.tk)

                val createBondOutOfBandMethod: Method =
                    oplusBluetoothDeviceClass.getMethod(
                        "createBondOutOfBand", Integer.TYPE,
                        oplusOobDataClass, oplusOobDataClass
                    )

                // The first OOB data slot is passed as null; only the second slot carries the
                // confirmation, random and TK values set above.
                val result = createBondOutOfBandMethod.invoke(
                    oplusBluetoothDevice,
                    BluetoothDevice.TRANSPORT_LE, null, oplusOobData
                )
                // Success is reported whenever the reflective call returns without throwing. The
                // returned value is only logged and never checked.
                callback.onSuccess()
                LogUtil.debug(TAG, "success:$result")
            } catch (e: Exception) {
                callback.onFailure(e)
                LogUtil.info(TAG, "error", e)
            }
        }

        @Synchronized
        fun getInstance(context: Context): CarKeyBleManager {
            // Synchronized lazy singleton. Only the context from the first call is kept.
            if (instance == null) {
                instance = CarKeyBleManager(context)
            }
            return instance!!
        }

        @SuppressLint("PrivateApi")
        fun getLoadBleOobData(device: BluetoothDevice, carKeyBleOobCallback: ResultCallback) {
            QueueHelper.getInstance().enqueue {
                val result = runCatching {
                    // A timeout or any exception from loadBleOobData is caught by runCatching. For
                    // each call, exactly one of onError(3) or onResult is invoked.
                    withTimeout(5000L) {
                        // This logs normal completion as well as timeout cancellation, because the
                        // handler runs on every completion of the job.
                        coroutineContext.job.invokeOnCompletion {
                            LogUtil.info(TAG, "withTimeout", it)
                        }
                        loadBleOobData(device)
                    }
                }
                LogUtil.debug(TAG, "result: $result")
                if (result.isFailure) {
                    LogUtil.warn(TAG, "error", result.exceptionOrNull())
                    carKeyBleOobCallback.onError(3)
                }
                if (result.isSuccess) {
                    carKeyBleOobCallback.onResult(result.getOrThrow())
                }
            }
        }

        fun setConnecting(connecting: Boolean) {
            Companion.connecting = connecting
        }

        fun isConnecting(): Boolean {
            return connecting
        }

        @SuppressLint("PrivateApi")
        private suspend fun loadBleOobData(device: BluetoothDevice): CarKeyBleOobPairingPlugin.OobData {
            return suspendCancellableCoroutine { cont ->
                try {
                    LogUtil.debug(TAG, "getLoadBleOobData start")
                    val oplusBluetoothAdapterClazz =
                        Class.forName("android.bluetooth.OplusBluetoothAdapter")
                    val bluetoothAdapter1: Any =
                        oplusBluetoothAdapterClazz.getConstructor().newInstance()
                    LogUtil.debug(TAG, "oplusBluetoothAdapterClazz:$oplusBluetoothAdapterClazz")
                    val oplusOobDataCallbackClazz =
                        Class.forName("android.bluetooth.OplusOobDataCallback")
                    LogUtil.debug(TAG, "oplusOobDataCallbackClazz:$oplusOobDataCallbackClazz")
                    val generateLocalOobDataMethod = oplusBluetoothAdapterClazz.getMethod(
                        "generateLocalOobData", Integer.TYPE,
                        Executor::class.java, oplusOobDataCallbackClazz
                    )
                    LogUtil.debug(TAG, "generateLocalOobData:$generateLocalOobDataMethod")
                    // The continuation may be resumed only once. A later onResult or onError on
                    // the same continuation throws IllegalStateException.
                    val callback = object:ResultCallback{
                        override fun onResult(oobData: CarKeyBleOobPairingPlugin.OobData) {
                            cont.resume(oobData)
                            LogUtil.debug(TAG, "onOobData: $oobData")
                        }

                        override fun onError(errorCode: Int) {
                            cont.resumeWithException(Exception("$errorCode"))
                        }
                    }
                    val oobDataInvocationHandler = OobDataInvocationHandler(device, callback)

                    val callbackInstance = Proxy.newProxyInstance(
                        CarKeyBleManager::class.java.classLoader,
                        arrayOf(oplusOobDataCallbackClazz),
                        oobDataInvocationHandler
                    )
                    // The proxy callback runs on the new single-thread executor, not on the
                    // caller's thread. The coroutine stays suspended until the callback fires or
                    // the 5000 ms timeout cancels it.
                    generateLocalOobDataMethod.invoke(
                        bluetoothAdapter1, BluetoothDevice.TRANSPORT_LE,
                        Executors.newSingleThreadExecutor(), callbackInstance
                    )
                    LogUtil.debug(TAG, "getLoadBleOobData end")
                } catch (e: Exception) {
                    LogUtil.warn(TAG, "getLoadBleOobData:${e.message}", e)
                    // Reflection failures, such as a missing class or method, resume with the
                    // exception. The caller then receives onError(3).
                    cont.resumeWithException(e)
                }
            }

        }
    }
}

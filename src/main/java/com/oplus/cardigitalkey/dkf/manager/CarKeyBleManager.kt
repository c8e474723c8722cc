/*
 * Keeps a process-wide list of open car-key BLE connections and links each one to its car's
 * pairing state machine. connect opens a link through CarKeyBleConnectionManager after adding
 * PairingRelay as a first connection listener. Link up and link loss reach the state machine
 * through handlePairing as event 4, and frames on a tracked link are forwarded as event 5. OOB
 * pairing calls hidden platform Bluetooth classes by reflection: loadBleOobData has the adapter
 * generate local OOB data under a five-second timeout, and createOobBond starts LE bonding with
 * the car's OOB values. All state lives in the companion object; connectionList is guarded by its
 * own monitor, and endpoint scans lock CarKeyEndpointManager.endpoints.
 */
package com.oplus.cardigitalkey.dkf.manager

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Context
import ble.OobDataInvocationHandler
import com.oplus.cardigitalkey.dkf.ble.ccc.CarKeyBleConfiguration
import com.oplus.cardigitalkey.dkf.ble.ccc.CarKeyBleConnectCallback
import com.oplus.cardigitalkey.dkf.ble.ccc.CarKeyBleConnection
import com.oplus.cardigitalkey.dkf.ble.ccc.CarKeyBleConnectionLifecycle
import com.oplus.cardigitalkey.dkf.ble.ccc.CarKeyBleConnectionManager
import com.oplus.cardigitalkey.dkf.ble.ccc.MessageInterceptor
import com.oplus.cardigitalkey.dkf.ble.ccc.MessageInterceptorChain
import com.oplus.cardigitalkey.dkf.ble.ccc.MessageReceiverCallback
import com.oplus.cardigitalkey.dkf.ble.ccc.PluginRegistrar
import message.CarKeyMessageFormat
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

/**
 * Only getInstance builds an instance, and the constructor just fills companion fields, so every
 * operation is a companion function. connect dereferences appContext with !!, so getInstance must
 * have run first.
 */
@SuppressLint("MissingPermission")
class CarKeyBleManager private constructor(appContext: Context?) {

    /**
     *  构造函数
     */
    init {
        // Overwrites the shared context, but getInstance only constructs once, so in practice this
        // is the first caller's context.
        Companion.appContext = appContext
        // With a null context the safe call yields null and the non-null cast throws, so
        // construction needs a real context.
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

        /**
         * Set when connect starts a link and cleared on success, on failure or when PairingRelay
         * sees the link come up; while it is set, further connect calls are ignored.
         */
        private var connecting = false
        private var bluetoothAdapter: BluetoothAdapter? = null
        /**
         * Holds at most one entry per connection object. Every read and write synchronizes on the
         * list itself; entries leave through disconnect, stopConnection, release, clearConnections
         * or PairingRelay.onDisconnected.
         */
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
            // Only the lookup holds the lock, and sendBytes runs after it is released; if no open
            // connection matches the device, the data is dropped without an error.
            synchronized(connectionList) {
                connectionList.firstOrNull { it.getDevice() == device }
            }?.sendBytes(data)
        }

        /**
         *  记录已建立的连接
         */
        fun onSocketConnected(connection: CarKeyBleConnection?) {
            // A null connection is ignored.
            if (connection == null) return
            // A connection already in the list is ignored.
            connection.let {
                synchronized(connectionList) {
                    // This return leaves the whole function, so a duplicate also skips the
                    // endpoint registration below.
                    if (connectionList.contains(connection)) return
                    connectionList.add(connection)
                }
                // 从EndpointManager获取设备信息，然后传给Registry
                synchronized(CarKeyEndpointManager.endpoints) {
                    // Registers only the first endpoint that is both active and configured with
                    // this link's BLE address; endpoints with a null address never match.
                    for (value in CarKeyEndpointManager.endpoints.values) {
                        val bleAddress =
                            value.deviceConfiguration.wirelessCapConfiguration.mWccConfiguration.mBleAddress
                        if (bleAddress != null && bleAddress == connection.getDevice().address &&
                            value.status == "STATUS_ACTIVE"
                        ) {
                            CarKeyEndpointRegistry.addEndpoint(value)
                            break
                        }
                    }
                }
            }
        }
        /**
         * Forgets the connections without calling disconnect on them, unlike release.
         */
        fun clearConnections() {
            synchronized(connectionList) { connectionList.clear() }
        }

        fun connect(device: BluetoothDevice?, mCarKeyCallback: CarKeyCallback?) {
            if (device == null) return
            // A second call during a pending connect returns without any callback or state-machine
            // event.
            if (isConnecting()) {
                return
            }
            // An already tracked device is also left alone, and the connecting flag is not
            // touched.
            if (!isDeviceConnected(device)) {
                LogUtil.debug(TAG, "connect")
                // The link (GATT, PSM read, L2CAP socket, frame polling) is the BLE connection
                // stack's; its result reports the connection state to the device's state machine.
                setConnecting(true)
                CarKeyBleConnectionManager.getInstance().addFirstConnectionListener(PairingRelay)
                CarKeyBleConnectionManager.getInstance().connectDevice(appContext!!, device.address, device,
                    object : CarKeyBleConnectCallback {
                        override fun onSuccess(connection: CarKeyBleConnection) {
                            setConnecting(false)
                            // PairingRelay.onConnected may already have recorded the same
                            // connection; onSocketConnected ignores duplicates, so the list stays
                            // consistent.
                            onSocketConnected(connection)
                            handlePairing(device, BluetoothAdapter.STATE_CONNECTED)
                        }

                        override fun onFailure(code: Int) {
                            LogUtil.error(TAG, "connect failed $code")
                            setConnecting(false)
                            // A bonding that fails on an open link leaves the link to the pairing.
                            if (!isDeviceConnected(device)) handlePairing(device, BluetoothAdapter.STATE_DISCONNECTED)
                        }
                    })
            }
        }

        fun createBond(
            device: BluetoothDevice, oobData: CarKeyBleOobPairingPlugin.OobData,
            bondOutOfBandCallback: CompletionCallback
        ) {
            // Thin public entry to the reflective bonding path; the outcome arrives only through
            // bondOutOfBandCallback.
            createOobBond(device, oobData, bondOutOfBandCallback)
        }

        fun isDeviceConnected(device: BluetoothDevice): Boolean {
            return synchronized(connectionList) { connectionList.any { it.getDevice() == device } }
        }

        /**
         * Returns true when a tracked connection for the device was found, disconnected and
         * removed; otherwise false.
         */
        fun disconnect(device: BluetoothDevice?): Boolean {
            if (device == null) return false
            synchronized(connectionList) {
                connectionList.forEach {
                    if (it.getDevice() == device) {
                        it.disconnect()
                        connectionList.remove(it)
                        // Returning right after the removal stops the forEach, so iteration never
                        // continues over the changed list and at most one entry is removed.
                        return true
                    }
                }
            }
            return false
        }

        /**
         * Unlike disconnect, removes every entry for the device and also drops its endpoint from
         * CarKeyEndpointRegistry.
         */
        fun stopConnection(device: BluetoothDevice?) {
            if (device == null) return
            // The explicit iterator lets matching entries be removed during the loop.
            synchronized(connectionList) {
                val iterator = connectionList.iterator()
                while (iterator.hasNext()) {
                    val connection = iterator.next()
                    if (connection.getDevice() == device) {
                        connection.disconnect()
                        iterator.remove()
                    }
                }
            }
            CarKeyEndpointRegistry.removeEndpointByDevice(device)
        }

        /**
         * Forward the OOB pairing data to the device's state machine
         */
        fun sendOobPairingData(device: BluetoothDevice?, data: ByteArray) {
            if (device == null) return
            // Without a state machine for the device, the data is silently discarded.
            val stateMachine = CarKeyEndpointManager.getStateMachineByDevice(device)
            if (stateMachine != null) {
                // Pairing type 0 discards the data; any other type gets event 5 with the raw
                // bytes.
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
            // Returns false without disconnecting when no state machine exists for the device.
            val stateMachine: CarKeyStateMachine = CarKeyEndpointManager.getStateMachineByDevice(device)
                ?: return false
            val pairingType = stateMachine.endpoint.mPairingType
            // Only pairing type 2 is reported. For example, type 0 disconnects the tracked link
            // and returns false.
            if (pairingType != 2) {
                /*
                 * Other pairing types are not handled here, disconnect from the device
                 */
                disconnect(device)
                return false
            }
            // Event 4 carries the BluetoothAdapter connection state as the first argument, 0 as
            // the second and the device as the object.
            stateMachine.dispatchWithArgs(4, status, 0, device)
            return true
        }

        @SuppressLint("PrivateApi")
        private fun createOobBond(
            device: BluetoothDevice,
            oobData: CarKeyBleOobPairingPlugin.OobData, callback: CompletionCallback
        ) {
            // Logs only the lengths of the three OOB arrays, never their contents.
            LogUtil.debug(
                TAG,
                "createBond: (${oobData.securityManagerTk.size}) (${oobData.confirmation.size}) (${oobData.random.size})"
            )
            try {

                // The hidden classes are reached by name and reflection, so a missing class or
                // method ends in the catch block as a failure.
                val oplusBluetoothDeviceClass: Class<*> =
                    Class.forName("android.bluetooth.OplusBluetoothDevice")
                val constructor: Constructor<*> =
                    oplusBluetoothDeviceClass.getConstructor(BluetoothDevice::class.java)
                val oplusBluetoothDevice: Any = constructor.newInstance(device)

                val oplusOobDataClass: Class<*> =
                    Class.forName("android.bluetooth.OplusBluetoothOobData")
                // Starts from an empty OOB data object that the four setters below fill in.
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
                // The address value is one byte longer than what BleUtil.getAddressBytes returns,
                // with a trailing byte of value 1.
                setLeBluetoothDeviceAddressMethod.invoke(
                    oplusOobData,
                    BleUtil.getAddressBytes(device) + 0x01.toByte()
                )
                setLeSecureConnectionsConfirmationMethod.invoke(
                    oplusOobData,
                    oobData.confirmation
                )
                setLeSecureConnectionsRandomMethod.invoke(oplusOobData, oobData.random)
                setSecurityManagerTkMethod.invoke(oplusOobData, oobData.securityManagerTk)

                // The method takes a transport and two OOB data objects; the call below passes
                // null for the first and the filled object for the second.
                val createBondOutOfBandMethod: Method =
                    oplusBluetoothDeviceClass.getMethod(
                        "createBondOutOfBand", Integer.TYPE,
                        oplusOobDataClass, oplusOobDataClass
                    )

                // Only a Boolean false return counts as failure, so a null or true result calls
                // onSuccess.
                val result = createBondOutOfBandMethod.invoke(
                    oplusBluetoothDevice,
                    BluetoothDevice.TRANSPORT_LE, null, oplusOobData
                )
                // Failure is reported when the reflective call throws or returns false; otherwise
                // success is reported.
                if (result == false) {
                    callback.onFailure(Exception("createBondOutOfBand returned false"))
                } else {
                    callback.onSuccess()
                }
                LogUtil.debug(TAG, "success:$result")
            } catch (e: Exception) {
                // Any reflective failure, including an exception thrown by the invoked method,
                // reaches the callback as onFailure with that exception.
                callback.onFailure(e)
                LogUtil.info(TAG, "error", e)
            }
        }

        /** A device that is the car of one of the stored or pairing keys. */
        fun isCarKeyDevice(device: BluetoothDevice): Boolean = synchronized(CarKeyEndpointManager.endpoints) {
            // A device matches when its address equals either an endpoint's stored device address
            // or its configured BLE address.
            CarKeyEndpointManager.endpoints.values.any {
                it.mDevice?.address == device.address ||
                    it.deviceConfiguration.wirelessCapConfiguration.mWccConfiguration.mBleAddress == device.address
            }
        }

        /**
         * Disconnects and forgets every tracked link but leaves CarKeyEndpointRegistry untouched,
         * unlike stopConnection.
         */
        fun release() {
            synchronized(connectionList) {
                connectionList.forEach { it.disconnect() }
                connectionList.clear()
            }
        }

        /**
         * Hands the car's frames on a pairing link to the device's state machine (event 5), ahead
         * of the other plugins, and reports the link's loss (event 4 with 0).
         */
        private object PairingRelay : PluginRegistrar, MessageInterceptor, CarKeyBleConnectionLifecycle {
            override fun registerPlugins(builder: CarKeyBleConfiguration.CarKeyBleConfigurationBuilder) {
                // Registers the same object as a message handler and as a lifecycle listener, so
                // one object sees both frames and link events.
                builder.addMessageHandler(this).addLifecycle(this)
            }

            override fun intercept(chain: MessageInterceptorChain, carKeyBleConnection: CarKeyBleConnection,
                                   carKeyMessageFormat: CarKeyMessageFormat, carKeyBleMessageReceiverCallback: MessageReceiverCallback) {
                // A frame goes to the state machine only if its type is not 5, the link is tracked
                // and the device has a state machine; any other frame continues down the chain.
                // Forwarded frames are re-serialized with classToByteArray and are not passed to
                // later interceptors.
                val device = carKeyBleConnection.getDevice()
                // The car's OOB bonding data (5/15) is the OOB pairing plugin's.
                if (carKeyMessageFormat.type.toInt() != 5 && synchronized(connectionList) { connectionList.contains(carKeyBleConnection) } &&
                    CarKeyEndpointManager.getStateMachineByDevice(device) != null) {
                    sendOobPairingData(device, CarKeyMessageFormat.classToByteArray(carKeyMessageFormat))
                } else {
                    chain.proceed(carKeyMessageFormat, carKeyBleMessageReceiverCallback)
                }
            }

            /** The L2CAP link is up: the pairing runs on it before and while the car is bonded. */
            override fun onConnected(connection: CarKeyBleConnection) {
                // Links of devices with no state machine are ignored here, and the connecting flag
                // stays as it was.
                if (CarKeyEndpointManager.getStateMachineByDevice(connection.getDevice()) == null) return
                setConnecting(false)
                onSocketConnected(connection)
                handlePairing(connection.getDevice(), BluetoothAdapter.STATE_CONNECTED)
            }

            override fun onDisconnected(connection: CarKeyBleConnection) {
                // remove returns true only for a tracked link, so a link already dropped by
                // disconnect or stopConnection does not trigger a second loss report.
                if (synchronized(connectionList) { connectionList.remove(connection) }) {
                    handlePairing(connection.getDevice(), BluetoothAdapter.STATE_DISCONNECTED)
                }
            }
        }

        /**
         * Synchronized on the companion, so concurrent first calls build one instance; later calls
         * ignore their context argument.
         */
        @Synchronized
        fun getInstance(context: Context): CarKeyBleManager {
            if (instance == null) {
                instance = CarKeyBleManager(context)
            }
            return instance!!
        }

        @SuppressLint("PrivateApi")
        fun getLoadBleOobData(device: BluetoothDevice, carKeyBleOobCallback: ResultCallback) {
            // The work runs as a suspending task on the shared QueueHelper queue, so the caller
            // returns before any result arrives.
            QueueHelper.instance.enqueue {
                val result = runCatching {
                    // After 5000 ms the coroutine is cancelled, which aborts the pending
                    // suspendCancellableCoroutine; runCatching captures the timeout as a failure.
                    withTimeout(5000L) {
                        // Logs the completion cause, which is null on a normal finish and the
                        // cancellation exception on timeout.
                        coroutineContext.job.invokeOnCompletion {
                            LogUtil.info(TAG, "withTimeout", it)
                        }
                        loadBleOobData(device)
                    }
                }
                LogUtil.debug(TAG, "result: $result")
                // Any failure, whether a timeout, a reflection error or an error code, is reported
                // as error code 3; the original cause only reaches the log.
                if (result.isFailure) {
                    LogUtil.warn(TAG, "error", result.exceptionOrNull())
                    carKeyBleOobCallback.onError(3)
                }
                if (result.isSuccess) {
                    // Exactly one of onError and onResult runs, because a result is either a
                    // failure or a success.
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
            // Suspends until the proxy callback resumes it, the reflective setup throws, or the
            // caller's timeout cancels it.
            return suspendCancellableCoroutine { cont ->
                try {
                    LogUtil.debug(TAG, "getLoadBleOobData start")
                    val oplusBluetoothAdapterClazz =
                        Class.forName("android.bluetooth.OplusBluetoothAdapter")
                    // A fresh adapter wrapper is created on each call.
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
                    // Bridges the handler's result into the coroutine; an error code travels as
                    // the exception message.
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

                    // A dynamic proxy implements the callback interface, which is known only by
                    // name at run time, and routes its calls to oobDataInvocationHandler.
                    val callbackInstance = Proxy.newProxyInstance(
                        CarKeyBleManager::class.java.classLoader,
                        arrayOf(oplusOobDataCallbackClazz),
                        oobDataInvocationHandler
                    )
                    // The invoke returns before the OOB data is ready; the coroutine stays
                    // suspended until the proxy reports through callback.
                    generateLocalOobDataMethod.invoke(
                        bluetoothAdapter1, BluetoothDevice.TRANSPORT_LE,
                        Executors.newSingleThreadExecutor(), callbackInstance
                    )
                    LogUtil.debug(TAG, "getLoadBleOobData end")
                } catch (e: Exception) {
                    LogUtil.warn(TAG, "getLoadBleOobData:${e.message}", e)
                    // A failure during setup resumes the coroutine at once with that exception, so
                    // getLoadBleOobData reports error 3 without waiting for the timeout.
                    cont.resumeWithException(e)
                }
            }

        }
    }
}

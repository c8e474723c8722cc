/*
 * Tracks one digital key's remote-function session with the car: which apps observe it, which
 * function ids are subscribed over BLE, and the last known status of each vehicle function. Nearly
 * every mutation and callback is posted to the given Handler, so the observer list, the connection
 * and the subscription set change on its thread in FIFO order. changeSubscription blocks its
 * caller until the handler has applied the change, unless the caller is already on that thread.
 * The RKE state machine built by createRkeStateMachine reports back through the RkeSessionCallback
 * overrides, which cache statuses and pass them to observers by app name or by observed function
 * id. A subscription change merges every observer's ids, turns them into ranges and sends one
 * request on the connection.
 */
package com.oplus.cardigitalkey.dkf.rke

import android.content.Context
import android.os.Handler
import com.jalrovik.utils.AppUtil
import com.oplus.cardigitalkey.dkf.adpu.tlv.toHexString
import com.oplus.cardigitalkey.dkf.ble.ccc.CarKeyBleConnection
import com.oplus.cardigitalkey.dkf.ble.ccc.CarKeyBleConnectionManager
import com.oplus.cardigitalkey.dkf.ble.ccc.CarKeyRkeCallback
import com.oplus.cardigitalkey.dkf.test.TestDigitalKeyApiManager
import com.oplus.cardigitalkey.utils.BroadcastUtils
import com.oplus.cardigitalkey.utils.CardApduBuilder
import com.oplus.cardigitalkey.utils.Logger2
import java.util.BitSet
import java.util.Collections
import java.util.concurrent.Callable
import java.util.concurrent.FutureTask

class CarKeySession(
    val digitalKeyId: String,
    private val handler: Handler,
) : RkeSessionCallback {

    companion object {
        private const val TAG = "CarKeySession"
        /**
         * Statuses below 0xF0 count as reported values; 0xF0, the default for uncached functions,
         * and anything above fall outside this range and are not replayed by
         * dispatchFunctionStatuses.
         */
        private val FUNCTION_ID_RANGE = 0x00 until 0xF0
    }

    /**
     * Registered apps, looked up by appName; changed only inside handler tasks and kept free of
     * duplicates by addObserver.
     */
    private val observers = ArrayList<CarKeySessionObserver>()
    /**
     * Union of observer function ids last sent to the car; compared with a freshly built union so
     * that unchanged requests can be skipped.
     */
    private val subscribedFunctionIds = BitSet()
    private var bleConnection: CarKeyBleConnection? = null
    /**
     * Status cache keyed by function id; synchronized because getVehicleFunction is public and can
     * be called from any thread.
     */
    private val vehicleFunctions: MutableMap<Int, VehicleFunction> =
        Collections.synchronizedMap(HashMap<Int, VehicleFunction>())

    /** The proprietary data the car last sent with a function status. */
    @Volatile
    var proprietaryData: ByteArray? = null
        private set

    private fun postToHandler(runnable: Runnable) {
        handler.post(runnable)
    }

    fun onSessionConnected(carKeyBleConnection: CarKeyBleConnection) {
        postToHandler {
            Logger2.logDebug(TAG, "notifySessionConnected:$CarKeyBleConnection")
            // Later subscription changes use this connection before falling back to a lookup in
            // CarKeyBleConnectionManager.
            bleConnection = carKeyBleConnection
        }
    }

    fun onSessionDisconnected(carKeyBleConnection: CarKeyBleConnection) {
        postToHandler {
            bleConnection = null
            // Cached statuses are dropped on disconnect, but observers and subscribedFunctionIds
            // stay, so a later change with the same ids and no forceUpdate returns 30028 without
            // resending.
            vehicleFunctions.clear()
            Logger2.logDebug(TAG, "notifySessionDisconnected()")
        }
    }

    fun addObserver(sessionObserver: CarKeySessionObserver) {
        postToHandler {
            if (!observers.contains(sessionObserver)) {
                observers.add(sessionObserver)
                // A newly added observer immediately gets subscription status 3; adding the same
                // observer again does nothing.
                sessionObserver.onSubscriptionStatus(this, 3)
            }
        }
    }

    fun removeObserver(sessionObserver: CarKeySessionObserver) {
        postToHandler {
            Logger2.logDebug(TAG, "unobserved: ${sessionObserver.appName}")
            // onSessionClosed fires only if the observer was actually registered.
            if (observers.remove(sessionObserver)) {
                sessionObserver.onSessionClosed(this)
                Logger2.logDebug(TAG, "unobserved: ${sessionObserver.appName}")
            }
        }
    }

    private fun updateObserverFunctions(appName: String, excludeIds: IntArray, includeIds: IntArray) {
        val sessionObserver = observers.firstOrNull { it.appName == appName }
        if (sessionObserver != null) {
            // Exclusions run before inclusions, so an id in both arrays ends up set; an unknown
            // appName leaves every observer unchanged.
            for (i: Int in excludeIds) {
                sessionObserver.observedFunctionIds.clear(i)
            }
            for (i: Int in includeIds) {
                sessionObserver.observedFunctionIds.set(i)
            }
        }
    }

    private fun dispatchFunctionStatuses(appName: String) {
        postToHandler {
            val sessionObserver: CarKeySessionObserver? = observers.firstOrNull { it.appName == appName }
            if (sessionObserver != null) {
                // The values are copied under the map lock so iteration cannot collide with writes
                // from other threads.
                for (vehicleFunction: VehicleFunction in synchronized(vehicleFunctions) { vehicleFunctions.values.toList() }) {
                    Logger2.logDebug(TAG, "vehicleFunctions:id:${vehicleFunction.id},status:${vehicleFunction.status}")
                    if (sessionObserver.isFunctionObserved(vehicleFunction.id) && vehicleFunction.status in FUNCTION_ID_RANGE) {
                        // Replays go through onFunctionStatus, so every observer watching the id
                        // is notified, not only appName, and the cache is rewritten with the same
                        // values.
                        onFunctionStatus(
                            vehicleFunction.id, vehicleFunction.status, vehicleFunction.proprietaryData
                        )
                    }
                }
            }
        }
    }

    private fun postRemoteSubscriptionUpdate(connection: CarKeyBleConnection, set: BitSet, forceUpdate: Boolean) {
        postToHandler {
            val collection: Collection<Pair<Int, Int>> = toFunctionRanges(set)
            Logger2.logDebug(TAG, "updateRemoteSubscription: ${connection.getConfigKey()} $collection")
            // An empty union sends no request, yet the caller has already returned 0 and recorded
            // the empty set.
            if (collection.isEmpty()) {
                return@postToHandler
            }
            connection.sendMessage(CardApduBuilder.buildRkeSubscriptionRequest(collection, forceUpdate))
        }
    }

    private fun postVehicleFunctionUpdate(functionId: Int, status: Int, data: ByteArray?) {
        postToHandler {
            val vehicleFunction: VehicleFunction = getVehicleFunction(functionId)
            vehicleFunction.status = status
            vehicleFunction.proprietaryData = data
            // The session-level copy keeps the last non-null data; a status without data leaves it
            // as it was.
            if (data != null) proprietaryData = data
        }
    }

    // Runs directly when already on the handler thread, otherwise posts and waits for the result.
    private fun <V> callOnHandlerThread(callable: Callable<V>): V {
        // Running directly on the looper thread avoids blocking that thread on a task queued
        // behind itself, which would never complete.
        return if (Thread.currentThread() == handler.looper.thread) {
            callable.call()
        } else {
            val futureTask = FutureTask(callable)
            handler.post(futureTask)
            // get blocks the caller until the handler runs the task, and it rethrows a failure as
            // ExecutionException.
            futureTask.get()
        }
    }

    fun changeSubscription(appName: String, excludeIds: IntArray, includeIds: IntArray, forceUpdate: Boolean): Int {
        return callOnHandlerThread<Int> {
            changeRkeSubscriptionStatus(excludeIds, includeIds, appName, forceUpdate)
        }
    }

    private fun changeRkeSubscriptionStatus(
        excludeIds: IntArray,
        includeIds: IntArray,
        appName: String,
        forceUpdate: Boolean
    ): Int {
        // Return codes: 30027 for an empty request, 30021 with no connection, 30028 when the
        // merged set is unchanged and not forced, and 0 after the request is queued.
        if (excludeIds.isEmpty() && includeIds.isEmpty()) {
            return 30027
        }
        updateObserverFunctions(appName, excludeIds, includeIds)
        val set = BitSet()
        for (sessionObserver in observers) {
            set.or(sessionObserver.observedFunctionIds)
        }
        val carKeyBleConnection = bleConnection
        Logger2.logDebug(TAG, "changeRkeStatusSubscription() carKeyBleConnection= " + carKeyBleConnection?.getDevice())
        val connection: CarKeyBleConnection? =
            carKeyBleConnection ?: CarKeyBleConnectionManager.getInstance().getConnection(digitalKeyId)
        return when {
            connection == null -> {
                30021
            }

            subscribedFunctionIds == set && !forceUpdate -> {
                30028
            }

            else -> {
                // Both calls only post tasks, so the request and the replay run after this method
                // returns; the posted request captures the local set, so resetting
                // subscribedFunctionIds below does not affect it.
                postRemoteSubscriptionUpdate(connection, set, forceUpdate)
                dispatchFunctionStatuses(appName)
                subscribedFunctionIds.clear()
                subscribedFunctionIds.or(set)
                0
            }
        }
    }

    // Groups consecutive set bits into inclusive (start, end) ranges.
    private fun toFunctionRanges(set: BitSet): Collection<Pair<Int, Int>> {
        val arrayList: ArrayList<Pair<Int, Int>> = java.util.ArrayList()
        var nextSetBit: Int = set.nextSetBit(0x00)
        // For bits {1,2,3,7,9,10} the outer loop starts at 1, the inner walk extends i to 3 and
        // stops at 7, giving (1,3), then (7,7), then (9,10) once nextSetBit returns -1.
        while (nextSetBit != -1) {
            var i: Int = nextSetBit
            while (true) {
                val nextSetBit2: Int = set.nextSetBit(i + 1)
                // A gap, or -1 after the last bit, closes the current run and makes the next set
                // bit the start of the next run.
                if (nextSetBit2 != i + 1) {
                    arrayList.add(Pair(nextSetBit, i))
                    nextSetBit = nextSetBit2
                    break
                }
                i = nextSetBit2
            }
        }
        return arrayList
    }

    fun createRkeStateMachine(context: Context, carKeyBleConnection: CarKeyBleConnection): CarKeyRkeCallback {
        return CarKeyBleRkeStateMachineHelper(context, carKeyBleConnection, this)
    }

    fun findObserver(appName: String): CarKeySessionObserver? {
        for (observer in observers) {
            if (observer.appName == appName) {
                return observer
            }
        }
        return null
    }

    fun getVehicleFunction(functionId: Int): VehicleFunction {
        // New entries start at status 0xF0; computeIfAbsent on the synchronized map creates at
        // most one entry per id.
        return vehicleFunctions.computeIfAbsent(functionId) { VehicleFunction(it, 0xF0) }
    }

    override fun onEnduringConfirmation(appName: String, functionId: Int, value: Int, data: ByteArray) {
        postToHandler {
            Logger2.logDebug(
                TAG,
                "notifyConfirmationRequired: $functionId($appName), $value, ${data.toHexString()}"
            )
            // Only observers whose appName matches the requesting app are asked to confirm.
            for (sessionObserver in observers) {
                if (sessionObserver.appName == appName) {
                    sessionObserver.onConfirmationRequired(this, functionId, value, data)
                }
            }
        }
    }

    override fun onExecutionStatus(appName: String, functionId: Int, value: Int, status: Int) {
        when (status) {
            // Statuses 0, 2 and 3 also report value as the function's new status; because that
            // task is posted first, observers see the status change before the execution result.
            0, 2, 3 -> onFunctionStatus(functionId, value, null)
            else -> {}
        }
        postToHandler {
            Logger2.logDebug(TAG, "notifyActionExecutionResult: $functionId($appName), $value, $status")
            for (sessionObserver in observers) {
                if (sessionObserver.appName == appName) {
                    sessionObserver.onActionExecutionResult(this, functionId, value, status)
                }
            }
        }
    }

    override fun onFunctionStatus(functionId: Int, status: Int, data: ByteArray?) {
        postToHandler {
            val hexData: String? = if (data != null) data.toHexString() else null
            Logger2.logDebug(
                TAG,
                "notifyFunctionStatusChanged: $functionId, $status, $hexData ${observers.mapTo(ArrayList(observers.size)) { it.appName }}"
            )
            // The cache write is queued as its own task, so it lands after the observer callbacks
            // below and after any tasks already waiting.
            postVehicleFunctionUpdate(functionId, status, data)

            for (sessionObserver in observers) {
                if (sessionObserver.isFunctionObserved(functionId)) {
                    sessionObserver.onFunctionStatusChanged(this, functionId, status, data)
                }
            }

            // Test keys only: statuses 0xF0 to 0xF8 on function 0xFF01 map to a broadcast reason,
            // for example 0xF3 gives 0x11; any other status broadcasts nothing.
            if (TestDigitalKeyApiManager.instance.isTestKey(digitalKeyId) && functionId == 0xFF01) {
                val reason = when (status) {
                    0xF0 -> 0x01
                    0xF1 -> 0x10
                    0xF2 -> 0x0E
                    0xF3 -> 0x11
                    0xF4 -> 0x0F
                    0xF5 -> 0x02
                    0xF6 -> 0x07
                    0xF7 -> 0x08
                    0xF8 -> 0x0A
                    else -> -1
                }
                if (reason != -1) {
                    BroadcastUtils.sendKeyStatusBroadcast(AppUtil.getAppContext(), digitalKeyId, reason)
                }
            }
        }
    }

    override fun onSubscriptionStatus(status: Int) {
        postToHandler {
            Logger2.logDebug(TAG, "notifySubscriptionStatusChanged: $status")
            for (observer in observers) {
                // Subscription status goes to every observer, whatever ids it watches.
                observer.onSubscriptionStatus(this, status)
            }
        }
    }

    /**
     * Equality and hashing compare proprietaryData by content, whereas a data class's generated
     * versions would compare the array by reference.
     */
    data class VehicleFunction(
        val id: Int,
        var status: Int,
        var proprietaryData: ByteArray? = null,
    ) {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (javaClass != other?.javaClass) return false

            other as VehicleFunction

            if (id != other.id) return false
            if (status != other.status) return false
            val data = proprietaryData
            // Two null arrays count as equal; a null array and a non-null one do not.
            if (data != null) {
                val otherData = other.proprietaryData ?: return false
                if (!data.contentEquals(otherData)) return false
            } else if (other.proprietaryData != null) return false

            return true
        }

        override fun hashCode(): Int {
            var result = id
            result = 31 * result + status
            result = 31 * result + (proprietaryData?.contentHashCode() ?: 0)
            return result
        }
    }
}

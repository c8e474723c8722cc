/*
 * Converts BLE connection events into numeric vehicle status codes and sends each one to per-key
 * status callbacks, to digital key event callbacks and as a broadcast. Status 0 is sent on every
 * ready change, 1 on a disconnect while bonded, and 2 on a disconnect while not bonded or when the
 * state parameter goes from 12 to 10. The listeners receive a connected flag that is true only for
 * status 0. As a message interceptor, it takes type-4 messages out of the chain and passes them to
 * OEM app message listeners. Each registered status callback is tied to its binder's death, so a
 * dead client's record is unregistered.
 */
package com.oplus.cardigitalkey.dkf.ble.ccc

import android.os.IBinder
import java.util.concurrent.ConcurrentHashMap
import com.jalrovik.utils.AppUtil
import com.oplus.cardigitalkey.dkf.manager.CarKeyApiEventManager
import com.oplus.cardigitalkey.utils.BroadcastUtils
import com.oplus.cardigitalkey.utils.Logger2
import message.CarKeyMessageFormat
import org.solrafen.android.ccc.digitalkey.IVehicleStatusCallback

/**
 * A helper class for managing the status of the car key vehicle.
 */
class CarKeyVehicleStatusHelper : CarKeyBleConnectionLifecycle, PluginRegistrar, MessageInterceptor {

    private companion object {

        private const val TAG = "CarKeyVehicleStatusHelper"
    }

    /**
     * Holds one client callback for one digital key id and detaches it from binder death tracking
     * on release or on death.
     */
    private inner class VehicleStatusCallbackRecord(
        private val digitalKeyId: String,
        private var callback: IVehicleStatusCallback?
    ) : IBinder.DeathRecipient {

        init {
            // Registers for death so a client that dies without unregistering is removed from the
            // map.
            callback?.asBinder()?.linkToDeath(this, 0)
        }

        fun release() {
            callback?.asBinder()?.unlinkToDeath(this, 0)
            callback = null
        }

        fun notifyStatusChange(digitalKeyId: String, status: Int) {
            // Every record sees every status change, and this check makes it forward only changes
            // for its own id.
            if (digitalKeyId == this.digitalKeyId) {
                callback?.onVehicleStatusChange(digitalKeyId, status)
            }
        }

        /**
         * Removes the map entry for this record's id and drops the callback reference.
         */
        override fun binderDied() {
            unregisterVehicleStatusCallback(digitalKeyId)
            callback = null
        }
    }

    /**
     * Keyed by digital key id, so each id holds at most one status callback at a time.
     */
    private val callbackRecords = ConcurrentHashMap<String, VehicleStatusCallbackRecord>()

    private fun releaseRecord(record: VehicleStatusCallbackRecord) {
        record.release()
    }

    private fun notifyVehicleOemAppMessageReceived(connection: CarKeyBleConnection, format: CarKeyMessageFormat) {
        try {
            // Errors from the event callbacks or the broadcast are logged and not rethrown, so a
            // failing listener does not break message interception.
            CarKeyApiEventManager.foreachDigitalKeyEventCallback(connection.getConfigKey()) { callback.onVehicleOemAppMessageReceived(format.data) }
            BroadcastUtils.sendVehicleOemAppMessageBroadcast(AppUtil.getAppContext(), connection.getConfigKey(), format.data)
        } catch (e: Exception) {
            Logger2.error(TAG, "error", e)
        }
    }

    private fun notifyVehicleStatusChange(digitalKeyId: String, status: Int) {
        // Reaches every record; the per-record id check decides which of them actually call their
        // callbacks.
        for ((_, callbackRecord) in callbackRecords) {
            callbackRecord.notifyStatusChange(digitalKeyId, status)
        }
        // Statuses 1 and 2 both count as not connected.
        val isConnected = status == 0
        CarKeyApiEventManager.foreachDigitalKeyEventCallback(digitalKeyId) { callback.onVehicleConnectionStatusUpdated(isConnected) }
        BroadcastUtils.sendVehicleConnectionStatusBroadcast(AppUtil.getAppContext(), digitalKeyId, isConnected)
    }

    override fun onDisconnected(carKeyBleConnection: CarKeyBleConnection) {
        super.onDisconnected(carKeyBleConnection)
        // Example: a bonded connection that drops reports 1, and an unbonded one reports 2.
        var status = 2
        val isBondState = carKeyBleConnection.isBonded
        if (isBondState) {
            status = 1
        }
        notifyVehicleStatusChange(carKeyBleConnection.getConfigKey(), status)
    }

    override fun intercept(
        chain: MessageInterceptorChain,
        carKeyBleConnection: CarKeyBleConnection,
        carKeyMessageFormat: CarKeyMessageFormat,
        carKeyBleMessageReceiverCallback: MessageReceiverCallback
    ) {
        // Type-4 messages stop here and are not passed to later interceptors or to the receiver
        // callback; every other type continues down the chain.
        if (carKeyMessageFormat.messageType.toInt() == 4) {
            notifyVehicleOemAppMessageReceived(carKeyBleConnection, carKeyMessageFormat)
        } else {
            chain.proceed(carKeyMessageFormat, carKeyBleMessageReceiverCallback)
        }
    }

    override fun onParametersChanged(carKeyBleConnection: CarKeyBleConnection, oldState: Int, newState: Int) {
        super.onParametersChanged(carKeyBleConnection, oldState, newState)
        // Only the move from 12 to 10 reports status 2; any other pair of states sends nothing.
        if (oldState == 12) {
            if (newState == 10) {
                notifyVehicleStatusChange(
                    carKeyBleConnection.getConfigKey(),
                    2
                )
            }
        }
    }

    /**
     * Status 0, and with it a connected flag of true, is sent whatever the value of ready.
     */
    override fun onReadyChanged(carKeyBleConnection: CarKeyBleConnection, ready: Boolean) {
        super.onReadyChanged(carKeyBleConnection, ready)
        notifyVehicleStatusChange(
            carKeyBleConnection.getConfigKey(),
            0
        )
    }

    override fun registerPlugins(builder: CarKeyBleConfiguration.CarKeyBleConfigurationBuilder) {
        builder.addLifecycle(this)
        builder.addMessageHandler(this)
    }

    /**
     * Registers a vehicle status callback, which will be notified of any
     * changes to the status of the vehicle identified by the provided
     * vehicle digital key ID.
     *
     * @param digitalKeyId The ID of the digital key of the vehicle.
     * @param vehicleStatusCallback The callback to be registered.
     */
    fun registerVehicleStatusCallback(digitalKeyId: String, vehicleStatusCallback: IVehicleStatusCallback) {
        // Registering again for the same id replaces the record, and the old record is released so
        // its death link and callback reference are dropped.
        val callbackRecord: VehicleStatusCallbackRecord? =
            callbackRecords.put(digitalKeyId, VehicleStatusCallbackRecord(digitalKeyId, vehicleStatusCallback))
        if (null != callbackRecord) {
            releaseRecord(callbackRecord)
        }
    }

    /**
     * Unregisters a vehicle status callback, which was previously registered
     * for a specific digital key ID.
     *
     * @param digitalKeyId The ID of the digital key associated with the callback.
     */
    fun unregisterVehicleStatusCallback(digitalKeyId: String) {
        // Unregistering an id that has no record does nothing.
        val callbackRecord: VehicleStatusCallbackRecord? = callbackRecords.remove(digitalKeyId)
        if (null != callbackRecord) {
            releaseRecord(callbackRecord)
        }
    }
}

/*
 * Connects the RKE session layer to the BLE connection pipeline. registerPlugins registers this
 * one object as both lifecycle listener and message handler. Readiness changes add the connection
 * to the session manager, a disconnect removes it, and configuration finds or creates the key's
 * session and installs that session's RKE state machine as the connection callback. intercept
 * routes incoming messages by message header: header 5 goes to RKE authentication handling, header
 * 3 goes to vehicle status handling, and any other header is passed down the chain. The two
 * handled kinds go to the receiver callback and never reach chain.proceed.
 */
package com.oplus.cardigitalkey.dkf.rke

import android.content.Context
import com.oplus.cardigitalkey.dkf.ble.ccc.CarKeyBleConfiguration
import com.oplus.cardigitalkey.dkf.ble.ccc.CarKeyBleConnection
import com.oplus.cardigitalkey.dkf.ble.ccc.CarKeyBleConnectionLifecycle
import com.oplus.cardigitalkey.dkf.ble.ccc.MessageInterceptor
import com.oplus.cardigitalkey.dkf.ble.ccc.MessageInterceptorChain
import com.oplus.cardigitalkey.dkf.ble.ccc.MessageReceiverCallback
import com.oplus.cardigitalkey.dkf.ble.ccc.PluginRegistrar
import com.oplus.cardigitalkey.dkf.manager.CarKeyApiEventManager
import com.oplus.cardigitalkey.utils.BroadcastUtils
import com.oplus.cardigitalkey.utils.Logger
import message.CarKeyMessageFormat
import message.CarKeyRkeEvent

class CarKeySessionPlugin(
    private val context: Context,
    private val sessionManager: CarKeySessionManager
) : PluginRegistrar, MessageInterceptor, CarKeyBleConnectionLifecycle {

    companion object {
        private const val TAG = "CarKeySessionPlugin"
    }

    override fun onDisconnected(carKeyBleConnection: CarKeyBleConnection) {
        super.onDisconnected(carKeyBleConnection)
        sessionManager.removeConnection(carKeyBleConnection)
        Logger.debug(TAG, "onDeviceDisconnected," + carKeyBleConnection.isReady())
    }

    override fun intercept(chain: MessageInterceptorChain, carKeyBleConnection: CarKeyBleConnection, carKeyMessageFormat: CarKeyMessageFormat, carKeyBleMessageReceiverCallback: MessageReceiverCallback) {
        val messageHeader: Byte = carKeyMessageFormat.messageHeader
        Logger.debug(TAG, "messageHeader=" + messageHeader + ",mPayloadHeader=" + carKeyMessageFormat.payloadHeader)
        // Headers are compared as bytes, so only the exact values 5 and 3 are handled here.
        if (messageHeader == 5.toByte()) {
            handleAppRkeAuthenticationRequest(
                chain,
                carKeyBleConnection,
                carKeyMessageFormat,
                carKeyBleMessageReceiverCallback
            )
        } else if (messageHeader == 3.toByte()) {
            handleVehicleStatusChangedSubEvent(
                chain,
                carKeyBleConnection,
                carKeyMessageFormat,
                carKeyBleMessageReceiverCallback
            )
        } else {
            Logger.debug(TAG, "chain.chain()")
            // Only headers other than 5 and 3 reach the rest of the interceptor chain.
            chain.proceed(carKeyMessageFormat, carKeyBleMessageReceiverCallback)
        }
    }

    private fun handleVehicleStatusChangedSubEvent(chain: MessageInterceptorChain, carKeyBleConnection: CarKeyBleConnection,
                                                   carKeyMessageFormat: CarKeyMessageFormat, carKeyBleMessageReceiverCallback: MessageReceiverCallback) {
        Logger.debug(TAG, "handleVehicleStatusChangedSubEvent() carKeyBleConnection.bonded=" + carKeyBleConnection.isBonded)
        // The connection is notified with 17 before any parsing, so this step runs even when the
        // data cannot be parsed.
        carKeyBleConnection.notifyKeyMessage(
            17,
            carKeyMessageFormat
        )
        // A vehicle status change (class 4) is also the car's notification, for the key's event
        // callbacks and the broadcast.
        CarKeyRkeEvent.parse(carKeyMessageFormat.data)?.takeIf { carKeyMessageFormat.payloadHeader.toInt() == 17 && it.category.toInt() == 4 }?.let { event ->
            CarKeyApiEventManager.foreachDigitalKeyEventCallback(carKeyBleConnection.getConfigKey()) { callback.onVehicleNotificationReceivedInternal(event.subCode) }
            // Uses the same config key and subCode that were just given to the event callbacks.
            BroadcastUtils.sendVehicleNotificationBroadcast(context, carKeyBleConnection.getConfigKey(), event.subCode)
        }
        // Delivered in every case, whether or not a vehicle notification was raised above.
        carKeyBleMessageReceiverCallback.onMessageReceived(carKeyBleConnection, this, carKeyMessageFormat)
    }


    override fun onParametersChanged(connection: CarKeyBleConnection, oldState: Int, newState: Int) {
        // Adds nothing beyond the interface's default behaviour.
        super.onParametersChanged(connection, oldState, newState)
    }

    override fun onReadyChanged(carKeyBleConnection: CarKeyBleConnection, ready: Boolean) {
        super.onReadyChanged(carKeyBleConnection, ready)
        Logger.debug(TAG, "onDeviceBondOutOfBanded," + carKeyBleConnection.isReady())
        // This runs for both true and false, so the manager gets the connection on every readiness
        // change, not only when it becomes ready.
        sessionManager.addConnection(carKeyBleConnection)
    }

    override fun onConfigured(
        carKeyBleConnection: CarKeyBleConnection,
        configuration: CarKeyBleConfiguration
    ) {
        super.onConfigured(carKeyBleConnection, configuration)
        // The session is looked up, or created, by the connection's config key, and the state
        // machine built for this connection replaces any callback already set on the
        // configuration.
        configuration.connectionCallback = sessionManager.findAndCreateSessionByDigitalKeyId(carKeyBleConnection.getConfigKey()).createRkeStateMachine(
            context,
            carKeyBleConnection
        )
    }

    private fun handleAppRkeAuthenticationRequest(chain: MessageInterceptorChain, carKeyBleConnection: CarKeyBleConnection,
                                                  carKeyMessageFormat: CarKeyMessageFormat, carKeyBleMessageReceiverCallback: MessageReceiverCallback) {
        Logger.debug(TAG, "handleAppRkeAuthenticationRequest() carKeyBleConnection.bonded=" + carKeyBleConnection.isBonded)
        // When the connection is not ready, the message is turned away with error 9 and the
        // connection is not notified.
        if (carKeyBleConnection.isReady()) {
            // Notified with 16 before the message reaches the receiver callback, the same order
            // used for vehicle status messages.
            carKeyBleConnection.notifyKeyMessage(
                16,
                carKeyMessageFormat
            )
            Logger.debug(TAG, "carKeyBleConnection.handleRkeMessage()")
            carKeyBleMessageReceiverCallback.onMessageReceived(carKeyBleConnection, this, carKeyMessageFormat)
        } else {
            carKeyBleMessageReceiverCallback.onMessageError(
                carKeyBleConnection,
                carKeyMessageFormat,
                9
            )
        }
    }

    override fun registerPlugins(builder: CarKeyBleConfiguration.CarKeyBleConfigurationBuilder) {
        // Registering the same instance in both roles lets lifecycle events and message handling
        // share one sessionManager.
        builder.addLifecycle(this)
            .addMessageHandler(this)
    }

}

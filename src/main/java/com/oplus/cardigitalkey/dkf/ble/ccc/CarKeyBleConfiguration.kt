/*
 * Collects a digital key id, a de-duplicated set of message interceptors and lifecycle listeners,
 * and an optional pairing initiator, then builds a configuration that wraps the interceptors in a
 * CarKeyBleMessageReceiver. Attaching a connection creates a dispatcher bound to that connection
 * and the listener list, and it immediately sends the configured event. Later notify calls pass
 * each event to every listener in the order they were added. attach must run before
 * connectionLifecycleOwner is read.
 */
package com.oplus.cardigitalkey.dkf.ble.ccc

class CarKeyBleConfiguration private constructor(
    val digitalKeyId: String,
    val messageReceiver: CarKeyBleMessageReceiver,
    private val lifecycles: List<CarKeyBleConnectionLifecycle>,
    val pairingHelper: PairingInitiator?,
    var connectionCallback: CarKeyRkeCallback?
) {

    class CarKeyBleConfigurationBuilder(private val digitalKeyId: String) {
        private val messageHandlers = ArrayList<MessageInterceptor>()
        private val lifecycles = ArrayList<CarKeyBleConnectionLifecycle>()
        private var pairingHelper: PairingInitiator? = null
        private var connectionCallback: CarKeyRkeCallback? = null

        fun addMessageHandler(handler: MessageInterceptor): CarKeyBleConfigurationBuilder {
            // Handlers are compared with equals, so adding the same handler twice keeps one entry
            // in its first position.
            if (!messageHandlers.contains(handler)) {
                messageHandlers.add(handler)
            }
            return this
        }

        fun addLifecycle(lifecycle: CarKeyBleConnectionLifecycle): CarKeyBleConfigurationBuilder {
            if (!lifecycles.contains(lifecycle)) {
                lifecycles.add(lifecycle)
            }
            return this
        }

        fun setPairingHelper(helper: PairingInitiator): CarKeyBleConfigurationBuilder {
            pairingHelper = helper
            return this
        }

        fun build(): CarKeyBleConfiguration {
            // The configuration receives the builder's own lifecycle list, so a later addLifecycle
            // call on the same builder also reaches this configuration.
            return CarKeyBleConfiguration(
                digitalKeyId,
                CarKeyBleMessageReceiver(messageHandlers),
                lifecycles,
                pairingHelper,
                connectionCallback
            )
        }
    }

    /**
     * Reading this before attach throws UninitializedPropertyAccessException. Each attach replaces
     * it with a dispatcher for the new connection.
     */
    lateinit var connectionLifecycleOwner: CarKeyBleLifecycleDispatcher

    fun attach(connection: CarKeyBleConnection) {
        connectionLifecycleOwner = CarKeyBleLifecycleDispatcher(connection, lifecycles)
        connectionLifecycleOwner.notifyConfigured(this)
    }

    class CarKeyBleLifecycleDispatcher(
        private val connection: CarKeyBleConnection,
        private val lifecycles: List<CarKeyBleConnectionLifecycle>
    ) {

        fun notifyParametersChanged(oldState: Int, newState: Int) {
            lifecycles.forEach { it.onParametersChanged(connection, oldState, newState) }
        }

        fun notifyDisconnected() {
            lifecycles.forEach { it.onDisconnected(connection) }
        }

        fun notifyReadyChanged(isReady: Boolean) {
            lifecycles.forEach { it.onReadyChanged(connection, isReady) }
        }

        fun notifyConnected() {
            lifecycles.forEach { it.onConnected(connection) }
        }

        fun notifyConfigured(configuration: CarKeyBleConfiguration) {
            lifecycles.forEach { it.onConfigured(connection, configuration) }
        }
    }
}

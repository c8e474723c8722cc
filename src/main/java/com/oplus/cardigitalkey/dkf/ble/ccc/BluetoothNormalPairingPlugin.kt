package com.oplus.cardigitalkey.dkf.ble.ccc

import com.oplus.cardigitalkey.utils.Logger2

/**
 * A plugin that implements normal (non-out-of-band) pairing via the Bluetooth stack.
 */
class BluetoothNormalPairingPlugin : PluginRegistrar, PairingInitiator, CarKeyBleConnectionLifecycle {

    /**
     * Handles a bond state change while a pairing started by this plugin is pending.
     *
     * @param carKeyBleConnection The CarKeyBleConnection whose bond state changed.
     * @param oldState The previous bond state.
     * @param newState The new bond state.
     */
    override fun onParametersChanged(carKeyBleConnection: CarKeyBleConnection, oldState: Int, newState: Int) {
        super.onParametersChanged(carKeyBleConnection, oldState, newState)
        carKeyBleConnection.runOnLooper {
            Logger2.debug(TAG, "onBluetoothBondStateChanged: $oldState $newState")
            // Bond changes are only acted on while a pairing started by startPairing is pending.
            // 11 to 12 completes it, 11 to 10 fails it with code 4, and any other change leaves it
            // pending.
            if (carKeyBleConnection.getExtra("bond_tag", Boolean::class) ?: false) {
                if (oldState == 11 && newState == 12) {
                    // Set before the callback runs so it sees the connection as ready.
                    carKeyBleConnection.setReady(true)
                    notifyPairingSuccess(carKeyBleConnection)
                } else if (oldState == 11 && newState == 10) {
                    notifyPairingError(carKeyBleConnection, 4)
                }
            }
        }
    }

    override fun registerPlugins(builder: CarKeyBleConfiguration.CarKeyBleConfigurationBuilder) {
        builder.setPairingHelper(this).addLifecycle(this)
    }

    override fun startPairing(carKeyBleConnection: CarKeyBleConnection, connectionCallback: CarKeyBleConnectCallback) {
        // An already bonded device completes at once with ready false and no pending marker.
        if (carKeyBleConnection.isBonded) {
            carKeyBleConnection.setReady(false)
            connectionCallback.onSuccess(carKeyBleConnection)
        } else {
            carKeyBleConnection.putExtra("bond_tag", true)
            // The callback is stored so the bond-state handler can complete it later; if createBond
            // returns false the pairing fails at once with code 4.
            carKeyBleConnection.putExtra("connection_callback", connectionCallback)
            if (carKeyBleConnection.getDevice().createBond()) {
                Logger2.debug(TAG, "createBond true")
            } else {
                notifyPairingError(carKeyBleConnection, 4)
            }
        }
    }

    private fun notifyPairingError(connection: CarKeyBleConnection, errorCode: Int) {
        if (connection.getExtra("bond_tag", Boolean::class) ?: false) {
            Logger2.debug("CarKeyBleOobPairingPlugin", "notifyPairingError: ${connection.getDevice()} errorCode: $errorCode")
            // Removing the callback before invoking it, then clearing bond_tag, makes each pairing
            // complete at most once.
            val connectionCallback = connection.removeExtra("connection_callback") as? CarKeyBleConnectCallback
            connectionCallback?.onFailure(errorCode)
            connection.removeExtra("bond_tag")
        }
    }

    private fun notifyPairingSuccess(connection: CarKeyBleConnection) {
        if (connection.getExtra("bond_tag", Boolean::class) ?: false) {
            Logger2.debug("CarKeyBleOobPairingPlugin", "notifyPairingSuccess: ${connection.getDevice()}")
            val connectionCallback = connection.removeExtra("connection_callback") as? CarKeyBleConnectCallback
            connectionCallback?.onSuccess(connection)
            connection.removeExtra("bond_tag")
        }
    }

    companion object {

        private const val TAG = "BluetoothNormalPairingPlugin"
    }
}

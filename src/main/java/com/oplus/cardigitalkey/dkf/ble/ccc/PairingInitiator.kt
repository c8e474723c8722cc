package com.oplus.cardigitalkey.dkf.ble.ccc

/**
 * Interface for starting the pairing of a ble connection.
 */
interface PairingInitiator {

    /**
     * Starts the pairing process.
     *
     * @param connection The connection to pair.
     * @param callback The callback to be invoked when the pairing process is complete.
     */
    fun startPairing(connection: CarKeyBleConnection, callback: CarKeyBleConnectCallback)
}

/*
 * Lists the events a listener can receive for a connection. Each event defaults to doing nothing,
 * so implementers override only the ones they need.
 */
package com.oplus.cardigitalkey.dkf.ble.ccc

interface CarKeyBleConnectionLifecycle {
    fun onConfigured(connection: CarKeyBleConnection, configuration: CarKeyBleConfiguration) {}
    fun onParametersChanged(connection: CarKeyBleConnection, oldState: Int, newState: Int) {}
    fun onReadyChanged(connection: CarKeyBleConnection, isReady: Boolean) {}
    fun onDisconnected(connection: CarKeyBleConnection) {}
    fun onConnected(connection: CarKeyBleConnection) {}
}

/*
 * Reports the outcome of a connection attempt, either the connection or a failure code.
 */
package com.oplus.cardigitalkey.dkf.ble.ccc

interface CarKeyBleConnectCallback {
    fun onSuccess(connection: CarKeyBleConnection)
    fun onFailure(code: Int)
}

/*
 * Receives key messages with a code, and RKE state changes tied to a connection.
 */
package com.oplus.cardigitalkey.dkf.ble.ccc

import com.oplus.cardigitalkey.statemachine.ccc.CarKeyRkeStateMachine
import message.CarKeyMessageFormat

interface CarKeyRkeCallback {
    fun onKeyMessage(code: Int, message: CarKeyMessageFormat)
    fun onRkeStateChanged(connection: CarKeyBleConnection, request: CarKeyRkeStateMachine.RkeRequest)
}

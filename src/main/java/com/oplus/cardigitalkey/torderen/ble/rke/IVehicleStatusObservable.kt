/*
 * Declares the callbacks a vehicle-status observable receives, each addressed by a key id byte
 * array. A listener is registered per key and may get back a handle, and vehicle function,
 * execution, confirmation, custom-event, authentication and connection changes are pushed in. A
 * key can be removed, and because the observable is itself a DisposableHandle it can be disposed
 * as a whole.
 */
package com.oplus.cardigitalkey.torderen.ble.rke

import com.oplus.cardigitalkey.torderen.VehicleStatusListenerImpl
import kotlinx.coroutines.DisposableHandle

interface IVehicleStatusObservable : DisposableHandle {

    fun registerListener(keyId: ByteArray, listener: VehicleStatusListenerImpl): DisposableHandle?

    fun notifyFunctionStatus(keyId: ByteArray, functionId: Int, statusId: Int)

    fun notifyCustomEvent(keyId: ByteArray, event: ByteArray)

    fun notifyExecutionStatus(keyId: ByteArray, functionId: Int, actionId: Int, statusId: Int)

    fun notifyConsecutiveRkeConfirmation(
        keyId: ByteArray,
        functionId: Int,
        actionId: Int,
        statusId: Int,
        proprietaryData: ByteArray?
    )

    fun notifyBleAuthStatusChange(keyId: ByteArray, status: Int)

    fun notifyConnectionStateChange(keyId: ByteArray, status: Boolean)

    fun removeKey(keyId: ByteArray)
}

/*
 * Gives every Session2 a vehicleStatusObservable, delegated to sessionProperty with
 * VehicleStatusObservableFactory as its factory.
 */
package com.oplus.cardigitalkey.torderen.ble.rke

import com.oplus.cardigitalkey.torderen.core.Session2
import com.oplus.cardigitalkey.torderen.core.sessionProperty

val Session2.vehicleStatusObservable: IVehicleStatusObservable by sessionProperty(
    VehicleStatusObservableFactory
)

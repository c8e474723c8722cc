package com.oplus.cardigitalkey.torderen.ble.rke

import com.oplus.cardigitalkey.torderen.core.IApplicationSession
import com.oplus.cardigitalkey.torderen.core.sessionProperty

/**
 * Resolved per session through sessionProperty, using VehicleStatusObservableFactory.
 */
val IApplicationSession.vehicleStatusObservable: IVehicleStatusObservable by sessionProperty(
    VehicleStatusObservableFactory
)

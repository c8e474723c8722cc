/*
 * Each call to getValue builds a new VehicleStatusObservableImpl for the given session, and
 * nothing is cached here, so separate reads give separate instances.
 */
package com.oplus.cardigitalkey.torderen.ble.rke

import com.oplus.cardigitalkey.torderen.core.DelegatedSessionKey
import com.oplus.cardigitalkey.torderen.core.Session2
import kotlin.reflect.KProperty

internal object VehicleStatusObservableFactory : DelegatedSessionKey<IVehicleStatusObservable> {

    override fun getValue(session: Session2, property: KProperty<*>): IVehicleStatusObservable {
        return VehicleStatusObservableImpl(session)
    }
}

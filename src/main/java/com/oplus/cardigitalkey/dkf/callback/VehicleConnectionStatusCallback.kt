package com.oplus.cardigitalkey.dkf.callback

import org.solrafen.android.ccc.digitalkey.IDigitalKeyCallback

/**
 * Answers getVehicleConnectionStatus from the vehicle-status path: that path reports the link as
 * an integer (0 = connected and ready, 1 = bonded only, 2 = neither), the caller gets whether the
 * car is connected. Everything else passes through the usual one-shot wrapper.
 */
class VehicleConnectionStatusCallback private constructor(
    private val wrapper: DigitalKeyCallbackWrapper
) : IDigitalKeyCallback by wrapper {

    constructor(callback: IDigitalKeyCallback) : this(DigitalKeyCallbackWrapper("getVehicleConnectionStatus", callback))

    override fun onIntegerResult(value: Int) {
        wrapper.onBooleanResult(value == 0)
    }
}

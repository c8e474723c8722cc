package com.oplus.cardigitalkey.torderen.ble

/**
 * Defaults of the BLE messages sent to the car.
 */
object BleDefaults {

    /** The custom data (tag 88) of a consecutive RKE request when the caller gives none: empty. */
    fun defaultCustomData(): ByteArray = ByteArray(0)
}

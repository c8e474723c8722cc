/*
 * Declares the five link states, from unconnected through connecting and connected to
 * authenticated and disconnecting.
 */
package com.oplus.cardigitalkey.dkf.ble

class TorderenBleConnection {
    enum class ConnectionState {
        UNCONNECTED_STATE,
        CONNECTING_STATE,
        CONNECTED_STATE,
        AUTHED_STATE,
        DISCONNECTING_STATE
    }
}

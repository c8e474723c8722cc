/*
 * Lifecycle stages reported for a BLE connection controller, including a failed connection.
 */
package com.oplus.cardigitalkey.torderen.ble.lifecycle

enum class LifecycleEvent {
    CREATED,
    CONNECTED,
    DISCONNECTED,
    CONNECTION_FAILED
}

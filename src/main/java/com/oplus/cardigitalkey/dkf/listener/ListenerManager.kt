/*
 * Names the four event kinds: control results, connection state, vehicle notifications and
 * key-state changes.
 */
package com.oplus.cardigitalkey.dkf.listener

class ListenerManager {
    enum class EventType {
        EVENT_TYPE_VEHICLE_CONTROL_RESULT,
        EVENT_TYPE_VEHICLE_CONNECTION_STATE_RESULT,
        EVENT_TYPE_VEHICLE_NOTIFICATION_EVENT,
        EVENT_TYPE_KEY_STATE_CHANGED_EVENT,
    }
}

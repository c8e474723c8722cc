/*
 * Holds the technology-type and key-status enums in a companion object.
 */
package com.oplus.cardigitalkey.torderen.data

interface TorderenDigitalKey {
    companion object {
         enum class TechnologyType(type: String) {
            BLE_RSSI("BLE_RSSI"),
            BLE_CS("BLE_CS"),
            UWB("UWB")
        }

         /**
          * Each status carries an integer id, from 2 for INACTIVE up to 5 for TERMINATED.
          */
         enum class KeyStatus(val statusId: Int) {
            INACTIVE(2),
            ACTIVATED(3),
            SUSPENDED(4),
            TERMINATED(5)
        }
    }
}

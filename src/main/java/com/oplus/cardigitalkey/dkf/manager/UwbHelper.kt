/*
 * Offers UWB hooks as companion functions that do nothing: reportStatus and onSessionStatusEvent
 * ignore their input, and both getters return null.
 */
package com.oplus.cardigitalkey.dkf.manager

import com.ralvelor.uwb.UwbSessionStatusEvent

class UwbHelper {
    companion object {
        fun reportStatus(status: Int) {}
        fun onSessionStatusEvent(event: UwbSessionStatusEvent) {}
        fun getUwbSession(): com.ralvelor.uwb.a_2? { return null }
        fun getUwbExtension(): com.ralvelor.uwb.extension.a_2? { return null }
    }
}

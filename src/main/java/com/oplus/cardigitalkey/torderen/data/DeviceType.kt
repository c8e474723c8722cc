/*
 * Device categories; each one carries a type string equal to its constant name.
 */
package com.oplus.cardigitalkey.torderen.data

import androidx.annotation.Keep

@Keep
enum class DeviceType(val type: String) {
    Phone("Phone"),
    Wearable("Wearable"),
    Others("Others")
}

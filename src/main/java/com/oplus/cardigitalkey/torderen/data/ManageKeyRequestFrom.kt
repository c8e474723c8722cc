/*
 * Tells whether a key request came from the local device, a remote device or the cloud.
 */
package com.oplus.cardigitalkey.torderen.data

import androidx.annotation.Keep

@Keep
enum class ManageKeyRequestFrom(val value: String) {
    DEVICE_LOCAL("DEVICE_LOCAL"),
    DEVICE_REMOTE("DEVICE_REMOTE"),
    DEVICE_CLOUD("DEVICE_CLOUD"),
}

/*
 * Names the two key roles, each holding its own name as a string.
 */
package com.oplus.cardigitalkey.torderen.data

import androidx.annotation.Keep

@Keep
enum class KeyType(val type: String) {
    OWNER("OWNER"),
    SHARED("SHARED"),
}

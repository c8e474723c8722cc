/*
 * Optional limits for a control: an integer min/max range and a boolean options array.
 */
package com.oplus.cardigitalkey.torderen.remote

import androidx.annotation.Keep

@Keep
data class ControlInfo(
    val min: Int? = null,
    val max: Int? = null,
    val options: BooleanArray? = null
) {
    // Arrays are compared, hashed and printed by content
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Requires an exact class match, so only ControlInfo instances can compare equal.
        if (javaClass != other?.javaClass) return false
        other as ControlInfo
        if (min != other.min) return false
        if (max != other.max) return false
        // Two null option arrays count as equal, while one null and one non-null array do not.
        if (options != null) {
            if (other.options == null) return false
            if (!options.contentEquals(other.options)) return false
        } else if (other.options != null) {
            return false
        }
        return true
    }

    override fun hashCode(): Int {
        // Null fields hash as 0, so min=null and min=0 hash alike; equals still tells them apart.
        var result = min ?: 0
        result = 31 * result + (max ?: 0)
        result = 31 * result + (options?.contentHashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        // contentToString prints null options as "null" and otherwise lists each element.
        return "ControlInfo(min=$min, max=$max, options=${options.contentToString()})"
    }
}

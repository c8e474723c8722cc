package com.oplus.cardigitalkey.torderen.ble.rke

/**
 * Vehicle control execution result.
 * @param functionId The function ID.
 * @param action The action ID.
 * @param status The status ID.
 * @param customData The custom function data.
 */
data class VehicleControlExecutionResult(
    val functionId: Int,
    val action: Int,
    val status: Int,
    val customData: ByteArray?
) {
    /**
     * The data-class default would compare customData by reference. Here it is compared by
     * content, and two null values count as equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as VehicleControlExecutionResult

        if (functionId != other.functionId) return false
        if (action != other.action) return false
        if (status != other.status) return false
        if (customData != null) {
            if (other.customData == null) return false
            if (!customData.contentEquals(other.customData)) return false
        } else if (other.customData != null) return false

        return true
    }

    /**
     * Matches equals: customData is hashed by content, and null adds 0.
     */
    override fun hashCode(): Int {
        var result = functionId
        result = 31 * result + action
        result = 31 * result + status
        result = 31 * result + (customData?.contentHashCode() ?: 0)
        return result
    }
}

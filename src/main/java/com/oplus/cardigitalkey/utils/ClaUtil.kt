package com.oplus.cardigitalkey.utils

/**
 * ISO/GlobalPlatform class bytes: interindustry, proprietary, and proprietary with secure
 * messaging.
 */
object ClaUtil {
    @JvmStatic
    fun claStandard(): Byte = 0x00

    @JvmStatic
    fun claProprietary(): Byte = 0x80.toByte()

    @JvmStatic
    fun claSecure(): Byte = 0x84.toByte()
}

package com.oplus.cardigitalkey.utils

/**
 * CLA of the proprietary commands the phone itself adds to the APDU exchange with the digital-key
 * applet (GET NOTIFICATION after a 9100 status).
 */
object DataEncryptionUtils {
    fun getClaByte(): Int = ClaUtil.claProprietary().toInt() and 0xFF
}

/*
 * Supplies an AID, the select command for it and an optional logical channel value.
 */
package com.oplus.cardigitalkey.torderen.se

interface AidProvider {
    fun getAid(): ByteArray
    fun getSelectCommand(): ByteArray
    fun getLogicalChannel(): ByteArray?
}

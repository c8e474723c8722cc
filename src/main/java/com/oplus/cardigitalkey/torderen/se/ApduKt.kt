/*
 * Parses these bytes as a command APDU through Apdu.fromBytes.
 */
package com.oplus.cardigitalkey.torderen.se

fun ByteArray.toApdu(): Apdu {
    return Apdu.fromBytes(this)
}

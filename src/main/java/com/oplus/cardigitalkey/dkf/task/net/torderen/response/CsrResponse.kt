/*
 * Holds the certificates, BLE keys and BLE address from a response, all as non-null strings.
 */
package com.oplus.cardigitalkey.dkf.task.net.torderen.response

data class CsrResponse(
    val ownerDkCert: String,
    val vehicleCert: String,
    val bleBroadcastKey: String,
    val bleIrk: String,
    val bleAddress: String
)

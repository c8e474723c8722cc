/*
 * Matches CsrResponse's layout, but has sharedDkCert instead of ownerDkCert and adds a nullable
 * midShareCert.
 */
package com.oplus.cardigitalkey.dkf.task.net.torderen.response

data class SharedCsrResponse(
    val midShareCert: String?,
    val sharedDkCert: String,
    val vehicleCert: String,
    val bleBroadcastKey: String,
    val bleIrk: String,
    val bleAddress: String
)
